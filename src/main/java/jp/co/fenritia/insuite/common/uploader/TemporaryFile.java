/*
 * Serializable record of one uploaded file: its stored name and size, an absolute path in a
 * session directory or a name in a repository, the client filename and a comment. A random
 * 16-character token is assigned at construction. readCFN fills the client name, the comment, the
 * repository name and, while the size is still zero, the size from a small UTF-8 side file. The
 * getters prefer the session-directory path over the repository name and the client name over the
 * stored name.
 */
package jp.co.fenritia.insuite.common.uploader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;

import jp.co.fenritia.insuite.system.utils.StringUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TemporaryFile implements Serializable {

    private static final Log log = LogFactory.getLog(TemporaryFile.class);
    
    private static final long serialVersionUID = 518682245863849905L;
    
    private int id = 0;

    private String filename = null;

    private long fileSize = 0;

    private String absoluteFilename = null;

    /**
     * @return the cfnFilename
     */
    public String getCfnFilename() {
        return cfnFilename;
    }

    /**
     * @param cfnFileName the cfnFilename to set
     */
    public void setCfnFilename(String cfnFileName) {
        this.cfnFilename = cfnFileName;
    }

    private String cfnFilename = null;

    private String clientFilename = null;

    private String repositoryFilename = null;

    private String comment;
    
    /**
     * Generated per constructed instance; a deserialized object keeps its serialized token,
     * because field initializers of a Serializable class do not run during deserialization.
     */
    private String token = StringUtil.getRandomString( 16 );

    /**
     * @return the id
     */
    public int getId() {
        return id;
    }

    /**
     * @param id the id to set
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * @return the absoluteFilename
     */
    public String getAbsoluteFilename() {
        return absoluteFilename;
    }

    /**
     * @param absoluteFilename the absoluteFilename to set
     */
    public void setAbsoluteFilename(String absoluteFilename) {
        this.absoluteFilename = absoluteFilename;
    }

    /**
     * Falls back to the stored filename when no client name was set or the side file had no first
     * line.
     */
    public String getClientFilename() {
        if (clientFilename != null)
            return clientFilename;
        else
            return filename;
    }

    /**
     * @return the filename
     */
    public String getFilenameFromSessionDirectoryOrRepository() {
        if (absoluteFilename != null)
            return absoluteFilename;
        else
            return repositoryFilename;
    }

    /**
     * Expects lines in this order: client filename, comment, repository filename, file size. A
     * missing line reads as null, so a one-line file leaves the comment and repository name null.
     * The size line is read only while fileSize is 0 and is applied only when it is all digits, so
     * "2048" sets 2048 while "-1" or "2 KB" leave it at 0. Read failures are traced and keep any
     * fields already set.
     */
    void readCFN(File cfnFile) {
        try {
            FileInputStream inputStream = new FileInputStream(cfnFile);
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
            BufferedReader br = new BufferedReader(inputStreamReader);
            setClientFilename(br.readLine());
            setComment(br.readLine());
            repositoryFilename = br.readLine();
            if (this.fileSize == 0) {
                String fileSize = br.readLine();
                if (StringUtils.isNotEmpty(fileSize) && StringUtils.isNumeric(fileSize)) {
                    setFileSize(Long.parseLong(fileSize));
                }
            }
            br.close();
            inputStreamReader.close();

            inputStream.close();
        } catch (IOException e) {
            log.trace("failed to read CFN", e);
        }
    }

    /**
     * Keeps only the part after the last slash and then after the last backslash, so
     * "C:\docs\a.txt" becomes "a.txt" and "x/y\z.doc" becomes "z.doc"; null is stored as null.
     */
    public void setClientFilename(String clientFilename) {
        String cfn = clientFilename;
        if (cfn != null) {
            int idx = cfn.lastIndexOf("/");
            if (idx >= 0)
                cfn = cfn.substring(idx + 1);
            idx = cfn.lastIndexOf("\\");
            if (idx >= 0)
                cfn = cfn.substring(idx + 1);
        }
        this.clientFilename = cfn;
    }

    public String getExtension() {
        String cfn = clientFilename;
        // Reads the field directly, without the filename fallback, so clientFilename must be set.
        // The idx > 0 test means ".profile" has no extension; "Report.PDF" gives "pdf" and "a."
        // gives an empty string.
        int idx = cfn.lastIndexOf(".");
        if (idx > 0) {
            // 拡張子はすべて小文字で判定する
            return cfn.substring(idx + 1).toLowerCase();
        }
        return "";
    }

    /**
     * @return the fileName
     */
    public String getFilename() {
        return filename;
    }

    /**
     * @param fileName the fileName to set
     */
    public void setFilename(String fileName) {
        this.filename = fileName;
    }

    /**
     * @return the token
     */
    public String getToken() {
        return token;
    }

    /**
     * @param token the token to set
     */
    public void setToken(String token) {
        this.token = token;
    }

    /**
     * @return the comment
     */
    public String getComment() {
        return comment;
    }

    /**
     * @param comment the comment to set
     */
    void setComment(String comment) {
        this.comment = comment;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getRepositoryFileName() {
        return this.repositoryFilename;
    }

}
