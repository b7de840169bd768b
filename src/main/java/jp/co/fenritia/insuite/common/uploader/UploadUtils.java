/*
 * Keeps each session's temporary uploads as files in the session's temporary directory. Every
 * entry shares a base path "<tempdir>/<target>-<id>": ".dat" holds the content, ".cfn" holds the
 * client name, and ".add" and ".rmv" are marker files. saveToTemporaryFile picks an id, checks the
 * extension, copies the upload, runs the virus blocker and the invalid-file checkers, writes the
 * .cfn and marks the entry as added. open() throws away entries that were never committed and
 * cancels pending removals; close() commits the additions and deletes the entries marked as
 * removed. Update and dirty flags are marker files with id 0, and file writers hold the session
 * lock.
 */
package jp.co.fenritia.insuite.common.uploader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.form.FileUploadForm;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.plugin.lw.PluginContainer;
import jp.co.fenritia.insuite.plugin.lw.VirusBlocker;
import jp.co.fenritia.insuite.plugin.lw.VirusBlockerTarget;
import jp.co.fenritia.insuite.plugin.lw.VirusException;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.lock.ReadWriteLock;
import jp.co.fenritia.insuite.system.utils.FileUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.upload.FormFile;

/**
 * ファイルアップロード共通ユーティリティ
 *
 */
public class UploadUtils {
    /** ロガー */
    protected static Log log = LogFactory.getLog(UploadUtils.class);
    /**
     * Used to encode the .cfn client-name files, so a name is stored the same way whatever the
     * platform's default charset is.
     */
    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * Supplies the temporary directory and the lock. Almost every method dereferences it, so it
     * must be set before use; getUpdateFlag is the only method that checks it for null.
     */
    private Session session = null;
    /**
     * Prefix of every entry and flag file name, and part of each listing regex. setTarget
     * restricts it to letters, digits and the characters _-.[]+ .
     */
    private String target = null;

    /**
     * Static and shared by all instances. It starts empty, and checkInvalidFile runs every checker
     * whose extensions match the upload's extension.
     */
    private static List<InvalidFileChecker> invalidFileChecker = null;
    static {
        invalidFileChecker = new ArrayList<InvalidFileChecker>();
    }

    /** 受付可能な拡張子 */
    protected Set<String> acceptableExtensionSet = new HashSet<String>();
    public static final String AUDIT_LOG_TEMP_FILE_NAME = "auditLogTempFileName";

    /**
     * 受付可能な拡張子セット
     * @param csv 受付可能な拡張子CSV
     */
    public void setAcceptableExtensions(String csv) {
        // A null csv leaves the set unchanged. Calls accumulate, so extensions from earlier calls
        // stay accepted.
        if (csv != null) {
            // For example, " JPG, png" is stored as "jpg" and "png". A doubled comma such as
            // "jpg,,png" also adds an empty string to the set.
            String[] tokens = csv.split(",");
            for (String ext : tokens) {
                ext = ext.trim();
                ext = ext.toLowerCase();
                acceptableExtensionSet.add(ext);
            }
        }
    }

    /**
     * セッションの取得
     * @return セッション
     */
    public Session getSession() {
        return session;
    }

    /**
     * セッションのセット
     * @param session セッション
     */
    public void setSession(Session session) {
        this.session = session;
    }

    /**
     * ファイル種別の取得
     * @return ファイル種別
     */
    public String getTarget() {
        return target;
    }

    /**
     * ファイル種別のセット
     * @param target ファイル種別
     */
    public void setTarget(String target) {
        // Commons Lang containsOnly is false for a null string, so a null target throws here. An
        // empty string passes the check.
        if (!StringUtils.containsOnly(target,"abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890_-.[]+")) {
            throw new IllegalArgumentException("invalid upload target " + target);
        }
        this.target = target;
    }

    /**
     * ファイルのオープン
     * @throws IOException
     */
    public void open() throws IOException {
        // Pending .rmv markers are dropped first, which cancels removals requested earlier. Then
        // every entry still carrying an .add marker, meaning it was never committed by close(), is
        // deleted with all of its files.
        removeMarkedAsRemoved();
        removeMarkedTemporaryFilesAsAdded();
    }

    /**
     * ファイルのクローズ
     * @return
     * @throws IOException
     */
    public boolean close() throws IOException {
        // The .add markers are deleted first, which keeps those files as committed. Then entries
        // marked .rmv are deleted outright.
        List<String> added = removeMarkedAsAdded();
        List<String> removed = removeMarkedTemporaryFilesAsRemoved();
        // Both lists hold absolute base paths without an extension, so they can be compared. For
        // example, added [/t/photo-1] and removed [] gives true, while two empty lists give false.
        return ! CollectionUtils.isEqualCollection(added, removed);
    }

    /**
     * ファイルの更新フラグのセット
     * @throws IOException
     */
    public void setUpdateFlag() throws IOException {
        // Gives "<tempdir>/.fileUploadUpdateFlag-<target>-0". Readers only test whether this file
        // exists; the single byte written below just gives it content.
        String updFilename = genUpdateFlagFilename();
        File updFile = new File(updFilename);
        FileOutputStream o = null;
        try {
            // FileOutputStream creates the file or truncates it, so setting the flag again still
            // leaves exactly one flag file.
            o = new FileOutputStream(updFile);
            o.write(1);
        } finally {
            if (o != null) {
                o.close();
            }
        }
    }

    /**
     * ファイルの更新フラグのアンセット
     * @throws IOException
     */
    public void unsetUpdateFlag() throws IOException {
        String updFilename = genUpdateFlagFilename();
        File updFile = FileUtil.getSafeFile(updFilename);
        if (updFile.exists()) {
            // A missing flag needs no work, and the result of delete is not checked.
            updFile.delete();
        }
    }

    /**
     * ファイルの更新フラグの取得
     * @return ファイルの更新フラグ
     * @throws IOException
     */
    public boolean getUpdateFlag() throws IOException {
        // With no session there is no directory to look in, so the flag is reported as set.
        if (session == null) {
            return true;
        }
        String updFilename = genUpdateFlagFilename();
        File updFile = FileUtil.getSafeFile(updFilename);
        return updFile.exists();
    }

    /**
     * 更新フラグのファイル名を生成
     * @return 更新フラグのファイル名
     */
    private String genUpdateFlagFilename() {
        // For target "photo" this gives "<tempdir>/.fileUploadUpdateFlag-photo-0". The full-name
        // regexes "photo-[0-9]*..." used to list entries do not match it.
        return baseFilename(".fileUploadUpdateFlag-" + target , 0);
    }

    /**
     * 指定のtempId削除マークを付加する
     * @param actionForm アクションフォーム
     * @throws IOException
     */
    public void markAsRemoved(FileUploadForm actionForm) throws IOException {
        markAsRemoved(actionForm.getParam());
    }

    /**
     * 指定のtempIdの削除マークを付加する
     * @param param アクションフォーム上の削除パラメタ
     * @throws IOException
     */
    public void markAsRemoved(String param) throws IOException {
        markAs(param, ".rmv");
    }

    /**
     * 指定のtempIdの追加マークを付加する
     * @param actionForm アクションフォーム
     * @throws IOException
     */
    public void markAsAdded(FileUploadForm actionForm) throws IOException {
        markAsAdded(actionForm.getParam());
    }

    /**
     * 指定のtempIdの追加マークを付加する
     * @param param アクションフォーム上の追加処理パラメタ
     * @throws IOException
     */
    public void markAsAdded(String param) throws IOException {
        markAs(param, ".add");
    }

    /**
     * 指定のtempIdにマークを付加する
     * @param param tempIdを表す文字列
     * @param mark 追加マーク
     * @throws IOException
     */
    private void markAs(String param, String mark) throws IOException {
        // A null param does nothing. A non-numeric param is logged at fatal level and swallowed,
        // so the caller sees no error. An IOException from writing the marker still propagates.
        if (param != null) {
            try {
                int id = Integer.parseInt(param);
                _markAs(id, mark);
            } catch (NumberFormatException e) {
                log.fatal(e.getMessage(), e);
            }
        }
    }


    /**
     * 指定のtempIdに対してマークを付加する
     * @param id
     * @param mark 追加マーク
     * @throws IOException
     */
    protected void _markAs(int id, String mark) throws IOException {
        // マークファイルを作成
        String tmpFilename = baseFilename(id);
        // The same code builds both kinds of marker. For target "photo", id 3 and mark ".rmv" it
        // gives "<tempdir>/photo-3.rmv".
        File rmvFile = new File(tmpFilename + mark);
        FileOutputStream o = null;
        try {
            o = new FileOutputStream(rmvFile);
            // Only the marker's existence is ever tested, so the content is a single byte.
            o.write(1);
        } finally {
            if (o != null) {
                o.close();
            }
        }
    }

    /**
     * 削除マークが付加されているテンポラリファイルを削除する
     * @return 削除したテンポラリファイルのリスト
     */
    public List<String> removeMarkedTemporaryFilesAsRemoved() {
        return removeMarkedTemporaryFilesAs(".rmv");
    }

    /**
     * 追加マークが付加されているテンポラリファイルを削除する
     * @return 削除したテンポラリファイルのリスト
     */
    public List<String> removeMarkedTemporaryFilesAsAdded() {
        return removeMarkedTemporaryFilesAs(".add");
    }

    /**
     * (rmv|add)マークが付加されているテンポラリファイルを削除する。
     *
     * @param mark (rmv|add)マーク
     */
    private List<String> removeMarkedTemporaryFilesAs(String mark) {
        List<String> removedFileList = new ArrayList<String>();

        // For target "photo" and ".rmv" this gives the regex "photo-[0-9]*\.rmv", matched against
        // the whole name. So "photo-12.rmv" is selected and "photo-12.dat" is not.
        String regex = target + "-[0-9]*\\" + mark;
        File tmpdir = new File(session.getTemporaryDirname());
        File[] files = listFiles(tmpdir, regex);
        for (File file: files) {
            if (file.isFile()) {
                String cfnFilename = file.getName();
                // Pulls the digits between "<target>-" and the mark out as the only argument,
                // returned as a String.
                MessageFormat mf = new MessageFormat(target + "-{0}" + mark);
                Object[] objs = null;
                try {
                    objs = mf.parse(cfnFilename);
                    if (objs.length == 1) {
                       int id = Integer.parseInt((String)objs[0]);
                       // Takes the session lock and deletes the .dat, .cfn, .rmv and .add files of
                       // that id.
                       removeTemporaryFile( id );

                       // Recorded in the same absolute-base-path form that removeMarkedAs returns,
                       // which lets close() compare the two lists.
                       String filename = new File( baseFilename(id) ).getAbsolutePath();
                       removedFileList.add( filename );
                    }
                } catch (Exception e) {
                    continue;
                }
            }
        }
        return removedFileList;
    }

    /**
     * 削除マークのファイルを削除する
     * @return
     * @throws IOException
     */
    public List<String> removeMarkedAsRemoved() throws IOException {
        return removeMarkedAs(".rmv");
    }

    /**
     * 追加マークのファイルを削除する
     * @return
     * @throws IOException
     */
    public List<String> removeMarkedAsAdded() throws IOException {
        return removeMarkedAs(".add");
    }

    /**
     * テンポラリファイルに付加されている(rmv|add)マークのファイルを削除する。
     *
     * @return
     * @throws IOException
     */
    public List<String> removeMarkedAs(String mark) throws IOException {
        List<String> removedFileList = new ArrayList<String>();

        // Both flags are true, so entries carrying an .rmv marker are listed too. Without that,
        // removeMarkedAsRemoved could never reach their markers.
        List<TemporaryFile> list = getTemporaryFiles(true, true);
        for (TemporaryFile tmpFile: list) {
            // 削除対象のファイル
            String datFilename = tmpFile.getAbsoluteFilename();
            // makeTemporaryFile sets the absolute name only when the .dat exists. An entry without
            // a .dat is therefore skipped, even if it carries the marker.
            if (datFilename!=null) {
                // Cuts the four characters ".dat", for example "/t/photo-2.dat" becomes
                // "/t/photo-2".
                String filename = datFilename.substring(0, datFilename.length() - 4);

                String rmvFilename = filename + mark;
                File rmvFile = new File(rmvFilename);
                // Only the marker file is deleted; the entry's data and .cfn stay.
                if (rmvFile.exists()) {
                    rmvFile.delete();
                    removedFileList.add(filename);
                }

            }
        }
        return removedFileList;
    }



    /**
     * 指定のtempIdの全ファイルを削除する。
     * @param id
     * @throws Exception
     */
    public void removeTemporaryFile(int id ) throws Exception {
        // Nothing checks that the id exists. Each of the four files is deleted only if it is
        // present.
        String tmpFilename = baseFilename(id);

        try {
            // The put and save methods below hold the same session lock while writing, so these
            // deletes cannot interleave with a write to the same files.
            session.lock();

            // Only these four suffixes are deleted here. The ".thumb" file that
            // clearTemporaryFiles also handles is left alone.
            File datFile = new File(tmpFilename + ".dat");
            File cfnFile = new File(tmpFilename + ".cfn");
            File rmvFile = new File(tmpFilename + ".rmv");
            File addFile = new File(tmpFilename + ".add");

            if (datFile.exists()) {
                datFile.delete();
            }
            if (cfnFile.exists()) {
                cfnFile.delete();
            }
            if (rmvFile.exists()) {
                rmvFile.delete();
            }
            if (addFile.exists()) {
                addFile.delete();
            }
        } finally {
            session.unlock();
        }
    }

    /**
     * テンポラリファイルを追加する
     * @param orgFile 追加するファイル
     * @param orgFilename クライアント名
     * @param multiple 複数使用許可
     * @return tempId
     * @throws SQLException
     * @throws IOException
     */
    public int putTemporaryFile(File orgFile, String orgFilename, boolean multiple) throws SQLException, IOException {
        return putTemporaryFile(orgFile, orgFilename, multiple, (String)null);
    }

    /**
     * テンポラリファイルを追加する
     * @param orgFile 追加するファイル
     * @param orgFilename クライアント名
     * @param multiple 複数使用許可
     * @param ext 拡張子
     * @return tempId
     * @throws SQLException
     * @throws IOException
     */
    public int putTemporaryFile(File orgFile, String orgFilename, boolean multiple, String ext) throws SQLException, IOException {
        // No comment line is given, and the content is copied into the session directory.
        return putTemporaryFile(orgFile, orgFilename, null, multiple, ext, true);
    }

    /**
     * テンポラリファイルを追加する
     * @param ins 追加するファイルの入力ストリーム
     * @param fileId テンポラリファイル名
     * @param orgFilename オリジナルファイル名
     * @param fileLength テンポラリファイルのファイルサイズ
     * @param multiple 複数使用許可
     * @param ext 拡張子
     * @return tempId
     * @throws SQLException
     * @throws IOException
     */
    public int putTemporaryFile(InputStream ins, String fileId, String orgFilename, long fileLength, boolean multiple, String ext) throws SQLException, IOException {
        // fileId is what ends up as the source-path line of the .cfn file.
        return putTemporaryFile(ins, orgFilename, null, multiple, ext, true, fileId, fileLength);
    }

    /**
     * テンポラリファイルを追加する
     * @param orgFile 追加するファイル
     * @param orgFilename クライアント名
     * @param multiple 複数使用許可
     * @param ext 拡張子
     * @throws SQLException
     * @throws IOException
     */
    public int putTemporaryFile(File orgFile, String orgFilename, boolean multiple, String ext, boolean copyFileToSession) throws SQLException, IOException {
        return putTemporaryFile(orgFile, orgFilename, null, multiple, ext, copyFileToSession);
    }

    /**
     * テンポラリファイルを追加する
     * @param orgFile 追加するファイル
     * @param orgFilename クライアント名
     * @param multiple 複数使用許可
     * @param copyFileToSession true:オリジナルファイルをセッション上にコピーする
     * @return tempId
     * @throws SQLException
     * @throws IOException
     */
    public int putTemporaryFile(File orgFile, String orgFilename, boolean multiple, boolean copyFileToSession) throws SQLException, IOException {
        return putTemporaryFile(orgFile, orgFilename, null, multiple, null, copyFileToSession);
    }

    /**
     * テンポラリファイルを追加する
     * @param ins 追加するファイルの入力ストリーム
     * @param fileId テンポラリファイル名
     * @param orgFilename オリジナルファイル名
     * @param fileLength テンポラリファイルのファイルサイズ
     * @param multiple 複数使用許可
     * @param copyFileToSession true:オリジナルファイルをセッション上にコピーする
     * @return tempId
     * @throws SQLException
     * @throws IOException
     */
    public int putTemporaryFile(InputStream ins, String fileId, String orgFilename, long fileLength, boolean multiple, boolean copyFileToSession) throws SQLException, IOException {
        return  putTemporaryFile(ins, orgFilename, null, multiple, null, copyFileToSession, fileId, fileLength);
    }

    /**
     * テンポラリファイルを追加する
     * @param orgFile 追加するファイル
     * @param orgFilename クライアント名
     * @param comment コメント
     * @param multiple 複数使用許可
     * @param ext 拡張子
     * @param copyFileToSession trueならばテンポラリディレクトリに一時ファイルをコピーする
     * @return tempId
     * @throws SQLException
     * @throws IOException
     */
    private int putTemporaryFile(File orgFile, String orgFilename, String comment, boolean multiple, String ext, boolean copyFileToSession) throws SQLException, IOException {
        int tmpId = 0;

        InputStream ins = null;
        // Opened before the try block, so a FileNotFoundException propagates with nothing left to
        // close.
        ins = new FileInputStream(orgFile);
        try {
            // The source file's absolute path and length are recorded in the .cfn.
            tmpId = putTemporaryFile(ins, orgFilename, comment, multiple, ext, copyFileToSession, orgFile.getAbsolutePath(), orgFile.length());
        } finally {
            if (ins != null) {
                ins.close();
            }
        }

        return tmpId;
    }

    /**
     * テンポラリファイルを追加する
     * @param is 追加するファイルの入力ストリーム
     * @param orgFilename クライアント名
     * @param comment コメント
     * @param multiple 複数使用許可
     * @param ext 拡張子
     * @param copyFileToSession trueならばテンポラリディレクトリに一時ファイルをコピーする
     * @param absolutePath tempファイルの絶対パス
     * @param fileLength 追加するファイルのファイルサイズ
     * @return tempId
     * @throws SQLException
     * @throws IOException
     */
    private int putTemporaryFile(InputStream is, String orgFilename, String comment, boolean multiple, String ext, boolean copyFileToSession, String absolutePath, long fileLength) throws SQLException, IOException {
        int tmpId = 0;

        try {
            session.lock();

            // Without multiple the id is always 0, so the new content overwrites the previous id-0
            // entry. With multiple, getNextId returns one more than the highest existing .cfn id.
            if (!multiple) {
                // 複数可能を許可しない場合はtmpIdを0とする
                tmpId = 0;
            } else {
                // 一意の連番を取得する
                tmpId = getNextId( session, multiple ? 1:0 );
            }

            String tmpFilename = baseFilename(tmpId);

            if(copyFileToSession){
                // ext is appended after ".dat". For example, ext ".img" and id 0 give
                // "<tempdir>/<target>-0.dat.img".
                String outputFilename = tmpFilename + ".dat" + (ext != null ? ext : "");

                OutputStream os = null;
                try {
                    os = new FileOutputStream(outputFilename);
                    int bytesRead = 0;
                    byte[] buf = new byte[8192];
                    // Copies in 8 KiB chunks until read returns -1. The stream belongs to the
                    // caller and is not closed here.
                    while ((bytesRead = is.read(buf, 0, buf.length)) != -1) {
                        os.write(buf, 0, bytesRead);
                    }
                } finally {
                    if (os != null) {
                        os.close();
                    }
                }

            }
            // The .cfn is written only when a client name is given. It has four lines: the name,
            // the comment or empty, the source path or empty, and the length.
            if (orgFilename != null) {
                // UTF-8 is given explicitly, so names in any script are stored the same way on
                // every platform.
                PrintWriter cfn = new PrintWriter(new OutputStreamWriter(new FileOutputStream(tmpFilename + ".cfn") , UTF8));
                cfn.println( orgFilename );

                cfn.println( comment != null ? comment : "");
                cfn.println( absolutePath != null ? absolutePath : "");
                cfn.println( fileLength != 0 ? fileLength : 0 );

                cfn.close();
            }
        } finally {
            // lock handling
            session.unlock();
        }
        return tmpId;
    }

    /**
     * 全テンポラリファイルの削除を行う.削除後自動的にファイル更新フラグを落とす。
     * @throws IOException
     */
    public void clearTemporaryFiles() throws IOException {
        // Lists every entry, including those marked for removal, so the clear is complete.
        List<TemporaryFile> tmpFiles = getTemporaryFiles(true, true);
        for(TemporaryFile tmpFile: tmpFiles) {
            // The entries come from a listing of existing .cfn files, so the cfn path is set for
            // each of them.
            String cfnFilename = tmpFile.getCfnFilename();
            // Cutting the last four characters removes ".cfn", for example "/t/photo-1.cfn"
            // becomes "/t/photo-1.dat".
            String datFilename = cfnFilename.substring(0, cfnFilename.length() - 4) + ".dat";
            String rmvFilename = cfnFilename.substring(0, cfnFilename.length() - 4) + ".rmv";
            String addFilename = cfnFilename.substring(0, cfnFilename.length() - 4) + ".add";
            // The thumbnail name is appended to the whole .cfn name, as in "/t/photo-1.cfn.thumb".
            String thumbFilename = cfnFilename + ".thumb";
            File datFile = new File(datFilename);
            File cfnFile = new File(cfnFilename);
            File rmvFile = new File(rmvFilename);
            File addFile = new File(addFilename);
            File thumbFile = new File(thumbFilename);
            if (datFile.exists()) {
                datFile.delete();
            }
            if (cfnFile.exists()) {
                cfnFile.delete();
            }
            if (rmvFile.exists()) {
                rmvFile.delete();
            }
            if (addFile.exists()) {
                addFile.delete();
            }
            if (thumbFile.exists()) {
                thumbFile.delete();
            }
            if (log.isTraceEnabled()) {
                log.trace("Delete temporary file: " + tmpFile.getFilename());
            }
        }
        // Once the update flag is gone, getTemporaryFiles() hides entries that carry an .rmv
        // marker again.
        unsetUpdateFlag();
        setDirtyFlag(false);
    }

    /**
     * アップロードファイルをテンポラリに保存する。
     * @param session セッション
     * @param actionForm ファイルアップロードフォーム
     * @return tempId
     * @throws FileNotFoundException
     * @throws IOException
     * @throws SQLException
     * @throws InterruptedException
     * @throws InvalidFileException
     */
    public int saveToTemporaryFile(Session session, FileUploadForm actionForm) throws FileNotFoundException, IOException, SQLException, InterruptedException, InvalidFileException {
        // Takes the file, the client name, the size limit and the multiple setting from the form.
        return saveToTemporaryFile(session,actionForm.getUploadFile(), actionForm.getClientFilename(),
                actionForm.getMaxSize(), actionForm.getMultiple());
    }

    /**
     * アップロードファイルをテンポラリ領域に保存します。
     * @param uploadFile Formから取得したFormFileオブジェクト
     * @param tmpFilename テンポラリファイル名(フルパス)
     * @param originalFilename 保存元のファイルの名前
     * @param maxSize 設定可能な最大ファイルサイズ
     */
    public static void saveToTemporaryFile(FormFile uploadFile, String tmpFilename, String originalFilename, long maxSize) throws FileNotFoundException, IOException, InvalidFileException {
        // No selected file, or a blank name, returns at once without creating a file or taking a
        // lock.
        if (uploadFile == null || uploadFile.getFileName() == null || uploadFile.getFileName().trim().length() == 0) {
            return;
        }

        // The lock is keyed by the temporary path. If waiting for it is interrupted, the method
        // logs a warning and goes on.
        ReadWriteLock lock = Application.getHibikiApplication().getLockManager().getLock(tmpFilename);

        try {
            lock.writeLock();
            try {
                lock.lock();
            } catch (InterruptedException e) {
                log.warn("was interrupted when waiting for lock", e);
            }

            // ファイルサイズ制限チェック
            if (maxSize > 0) {
                // A maxSize of 0 or less turns the limit off. The declared size is checked before
                // anything is copied; for example, a limit of 1048576 and an upload of 2000000
                // bytes are rejected with the maxSize message.
                if (uploadFile.getFileSize() > maxSize) {
                    throw new InvalidFileException("FileUpload.message.maxSize");
                }
            }
            InputStream is = uploadFile.getInputStream();
            long fileSize = 0;
            FileOutputStream os = null;

            try {
                os = new FileOutputStream(tmpFilename);
                // IOUtils.copy returns the number of bytes copied, and that count is what the
                // empty-file check below uses.
                fileSize += IOUtils.copy(is, os);
                os.flush();
            } finally {
                // The input stream is closed even when opening or writing the output fails.
                is.close();
                if (os != null) {
                    os.close();
                }
            }

            // A zero-byte upload is rejected here. The catch block below then deletes the empty
            // file.
            if (fileSize == 0) {
                throw new InvalidFileException("FileUpload.message.emptyFile");
            }

            // This object carries the temporary path and the original name to both the virus
            // blocker and the invalid-file checkers.
            VirusBlockerTarget virusBlockerTarget = new VirusBlockerTarget();
            virusBlockerTarget.setAbsoluteTemporaryFilename(tmpFilename);
            virusBlockerTarget.setOriginalFilename(originalFilename);
            //   プラグインを評価し、ウィルスブロッカーチェックを行う
            PluginContainer pc = Application.getHibikiApplication().getPluginContainer();
            // If there is no plugin container or no virus blocker, the scan is skipped.
            if (pc != null) {
                VirusBlocker virusBlocker = pc.getVirusBlocker();
                if (virusBlocker != null) {
                    try {
                        virusBlocker.checkFile(virusBlockerTarget, SessionValidator.getRequestAccount());
                    } catch(VirusException e) {
                        log.warn("Virus is detected. " + e.getMessage());
                        throw new InvalidFileException("FileUpload.message.virusDetected");
                    } catch(Exception e) {
                        ActionErrorException ex = ActionErrorException.extractActionErrorException(e);
                        if(ex != null) {
                            throw ex;
                        }
                        throw new InvalidFileException("FileUpload.message.virusCheckProblem");
                    }
                }
            }

            // The extension-based checkers run only after the virus scan has passed.
            checkInvalidFile(virusBlockerTarget);
        } catch (Exception e) {
            // On any failure the written file is deleted, so a rejected upload leaves nothing at
            // tmpFilename.
            File f = new File(tmpFilename);
            if (f.exists()) {
                f.delete();
            }
            // IOException, InvalidFileException and runtime exceptions are rethrown unchanged. Any
            // other checked exception is handed to ActionErrorException.fire.
            if (e instanceof IOException) {
                throw (IOException)e;
            } else if (e instanceof InvalidFileException) {
                throw (InvalidFileException)e;
            } else if (e instanceof RuntimeException) {
                throw (RuntimeException)e;
            } else {
                ActionErrorException.fire(e);
            }
        } finally {
            if (lock != null) {
                try {
                    // The lock is released in all cases; an interruption while unlocking is only
                    // logged.
                    lock.unlock();
                } catch (InterruptedException e) {
                    log.warn("was interrupted when waiting for unlock", e);
                }
            }
        }
    }

    /**
     * アップロードファイルをテンポラリに保存する。
     * @param session セッション
     * @param actionForm ファイルアップロードフォーム
     * @param maxLength 未使用(最大ファイルサイズはフォームの値を使用する)
     * @return tempId
     * @throws FileNotFoundException
     * @throws IOException
     * @throws SQLException
     * @throws InterruptedException
     * @throws InvalidFileException
     */
    public int saveToTemporaryFile(Session session, FileUploadForm actionForm, long maxLength) throws FileNotFoundException, IOException, SQLException, InterruptedException, InvalidFileException {
        // maxLength is ignored, and the form's maximum size is used instead.
        return saveToTemporaryFile(session,actionForm.getUploadFile(), actionForm.getClientFilename(), actionForm.getMaxSize(), actionForm.getMultiple());
    }

    /**
     * アップロードファイルをテンポラリファイルに保存する.
     * @param session セッション
     * @param uploadFile Formから取得したFormFileオブジェクト
     * @param clientFilename FormFileのクライアントファイル名
     * @param maxLength 設定可能な最大ファイルサイズ
     * @param multiple 複数の使用許可 0以外で複数使用許可
     * @return ファイルID
     * @throws FileNotFoundException
     * @throws IOException
     * @throws SQLException
     * @throws InterruptedException
     * @throws InvalidFileException
     */
    public int saveToTemporaryFile(Session session, FormFile uploadFile, String clientFilename, long maxLength, int multiple) throws FileNotFoundException, IOException, SQLException, InterruptedException, InvalidFileException {
        int tmpId = 0;
        // An empty client name is treated as no upload. The method then returns 0 without locking
        // or destroying anything.
        if (clientFilename == null || clientFilename.length() == 0) {
            uploadFile = null;
        }

        if (uploadFile == null || uploadFile.getFileName() == null || uploadFile.getFileName().trim().equals("")) {
            return tmpId;
        }

        try {
            // ロック
            session.lock();
            // With multiple 0 the entry reuses id 0 and replaces it. Otherwise it gets one more
            // than the highest existing id.
            tmpId = getNextId(session,multiple) ;
            String tmpFilename = baseFilename(tmpId);

            // This runs before any write, so a rejected extension creates no files. The finally
            // block still destroys the upload and releases the lock.
            checkAcceptableExtension(clientFilename);
            // Writes "<base>.dat" under the per-path lock while the session lock is already held.
            // A failure there propagates before any .cfn is written.
            saveToTemporaryFile(uploadFile, tmpFilename+".dat", clientFilename, maxLength);
            OutputStream os = null;
            try {
                os = new FileOutputStream(tmpFilename + ".cfn");

                // This .cfn holds only the client name with no newline, unlike the four-line
                // layout that putTemporaryFile writes.
                os.write(clientFilename.getBytes("UTF-8"));
                os.flush();
            } finally {
                if (os != null) {
                    os.close();
                }
            }

            // When an id such as 0 is reused, an old removal mark must not carry over. Otherwise
            // close() would delete the new upload.
            File rmvFile = new File(tmpFilename + ".rmv");
            if (rmvFile.exists()) {
                // tmpIdをつけなおした場合、削除対象ファイルを残さないようにする
                rmvFile.delete();
            }

            // The .add marker means a later open() without a close() discards this upload, while
            // close() keeps it.
            _markAs(tmpId, ".add");
        } finally {
            // Runs on every path once an upload is present, freeing the form file's storage.
            uploadFile.destroy();
            session.unlock();
        }
        return tmpId;
    }

    /**
     * ファイルの拡張子をチェックする. 受付可能な拡張子でない場合は例外を発生させる.
     * @param filename ファイル名
     * @throws InvalidFileException 受付可能な拡張子でない
     */
    protected void checkAcceptableExtension(String filename) throws InvalidFileException {
        // An empty set means no extension restriction has been configured, so every name is
        // accepted.
        if (acceptableExtensionSet.isEmpty()) {
            return;
        }

        String ext = FileUtil.getExtension(filename);
        // Once a list is configured, a name with no extension is rejected.
        if (ext == null) {
            throw new InvalidFileException("FileUpload.message.unexpectedFileType");
        }
        if (! acceptableExtensionSet.contains(ext)) {
            throw new InvalidFileException("FileUpload.message.unexpectedFileType");
        }
    }

    private static void checkInvalidFile(VirusBlockerTarget target) throws InvalidFileException {
        String ext = FileUtil.getExtension(target.getOriginalFilename());
        // The extension is lowercased before the match. A null extension matches no checker, so no
        // checker runs.
        ext = (ext != null) ? ext.toLowerCase() : null;
        for (InvalidFileChecker checker: invalidFileChecker) {
            if (isCheckTarget(checker, ext)) {
                checker.checkFile(target.getAbsoluteTemporaryFilename());
            }
        }
    }

    private static boolean isCheckTarget(InvalidFileChecker checker, String ext) {
        // An exact, case-sensitive comparison against each extension the checker declares.
        for (String checkExt: checker.getExtensions()) {
            if (checkExt.equals(ext)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 次の利用可能なテンポラリファイルIDを取得する.
     * @param session セッション
     * @param form ファイルアップロードフォーム
     * @return 次のテンポラリファイルID
     */
    protected int getNextId(Session session, FileUploadForm form) {
        return getNextId(session, form.getMultiple());
    }

    /**
     * 次の利用可能なテンポラリファイルIDを取得する.
     * @param session セッション
     * @param multiple 複数使用可能:0以外ならば複数使用可能
     * @return 次のテンポラリファイルID
     */
    protected int getNextId(Session session, int multiple) {

        // Single-use uploads always share id 0.
        if (multiple == 0) {
            return 0;
        }
        return getNextId(session);
    }

    /**
     * 次の利用可能なテンポラリファイルIDを取得する.
     * @param session セッション
     * @return 次のテンポラリファイルID
     */
    private int getNextId(Session session) {
        // Starts at 0 and returns the highest parsed id plus 1. No entries give 1, and photo-1.cfn
        // with photo-4.cfn give 5; gaps are not reused.
        int id = 0;

        // The same regex that getTemporaryFiles uses, so ids are counted over the same set of .cfn
        // files that listing sees.
        String regex = target + "-[0-9]*\\.cfn";
        File tmpdir = new File(session.getTemporaryDirname());
        File[] files = listFiles(tmpdir, regex);
        for (File file: files) {
            if (file.isFile()) {
                String cfnFilename = file.getName();
                MessageFormat mf = new MessageFormat(target + "-{0}.cfn");
                Object[] objs = null;
                int cur = 0;
                try {
                    objs = mf.parse(cfnFilename);
                    // A parse result with other than exactly one value increments the counter by
                    // one instead.
                    if (objs.length == 1) {
                        cur = Integer.parseInt((String)objs[0]);
                        id = (cur > id)? cur: id;
                    } else {
                        // 単一
                        id++;
                    }
                } catch (Exception e) {
                    // Names that fail to parse are ignored and do not affect the result.
                    continue;
                }
            }
        }

        // 次のID
        return id+1;
    }

    /**
     * テンポラリファイル配下のファイルを連番順で取得する
     * @param directory ディレクトリ
     * @param regex 正規表現
     * @return ファイル配列
     */
    private File[] listFiles(File directory, final String regex) {
        File[] files = directory.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // String.matches needs the whole name to match the regex, not just a part of it.
                return name.matches(regex);
            }
        });
        if (target != null) {
            // Sorts by the number parsed with the ".cfn" pattern, so photo-9.cfn comes before
            // photo-10.cfn. Any name that fails to parse counts as 0.
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File f1, File f2) {
                    String fileName1 = f1.getName();
                    String fileName2 = f2.getName();
                    MessageFormat messageFormat = new MessageFormat(target + "-{0}.cfn");
                    Object[] objs = null;
                    int intFileName1 = 0;
                    int intFileName2 = 0;
                    try {
                        // ファイル名をMessageFormatオブジェクトでパースして、連番を取得する
                        objs = messageFormat.parse(fileName1);
                        if (objs.length == 1) {
                            intFileName1 = Integer.parseInt((String) objs[0]);
                        }

                        objs = messageFormat.parse(fileName2);
                        if (objs.length == 1) {
                            intFileName2 = Integer.parseInt((String) objs[0]);
                        }
                    } catch (Exception e) {
                    }

                    // 大小比較
                    return Integer.compare(intFileName1, intFileName2);
                }
            });
        }
        return files;
    }

    /**
     * セッションに格納されているテンポラリファイルを取得する
     * @return テンポラリファイル情報の配列
     * @throws IOException
     */
    public List<TemporaryFile> getTemporaryFiles() throws IOException {
        // Entries marked for removal are hidden unless the update flag is set.
        return getTemporaryFiles(false, this.getUpdateFlag());
    }

    /**
     * セッションに格納されているテンポラリファイルに格納されている画面デザイン履歴を取得する
     *
     * @return テンポラリファイル情報の配列
     * @throws IOException
     */
    public List<TemporaryFile> getTemporaryFormDesginHistoryFiles(String ext) throws IOException {
        List<TemporaryFile> list = new ArrayList<TemporaryFile>();
        String regex = target + ".dat";

        FileUtil.getSafeFile(new File(session.getTemporaryDirname() + "/history-formDesign/.dummy"));
        // History files live in a fixed subdirectory of the session's temporary directory and are
        // matched by the target name alone, with no id.
        File tmpdir = new File(session.getTemporaryDirname() + "/history-formDesign");
        File[] files = listFiles(tmpdir, regex);
        for (File file: files) {
            if (file.isFile()) {
                TemporaryFile tmpFile = new TemporaryFile();

                tmpFile.setAbsoluteFilename(file.getAbsolutePath());
                tmpFile.setFileSize(file.length());
                // There is no .cfn here. The client name becomes "image.<ext>" when ext is given
                // and is otherwise left unset.
                if( null != ext) {
                    tmpFile.setClientFilename("image."+ext);
                }
                list.add(tmpFile);

                if (log.isTraceEnabled()) {
                    log.trace(tmpFile.getAbsoluteFilename() + ": " + tmpFile.getClientFilename());
                }
            }
        }

        return list;
    }

    /**
     * セッションに格納されているテンポラリファイルを取得する
     * @param includeRmv 削除マーク付きファイルを含める:削除マーク付きファイルを含める場合true
     * @param updateFlag ファイルシステムの更新フラグ:trueの場合は削除マーク付きファイルも含める
     * @return テンポラリファイル情報のリスト
     * @throws IOException
     */
    public List<TemporaryFile> getTemporaryFiles(boolean includeRmv, boolean updateFlag) throws IOException {
        List<TemporaryFile> list = new ArrayList<TemporaryFile>();
        // Only .cfn files are listed, so an entry without a .cfn is never returned, even if its
        // .dat exists.
        String regex = target + "-[0-9]*" + "\\.cfn";

        FileUtil.getSafeFile(new File(session.getTemporaryDirname() + "/.dummy"));
        File tmpdir = new File(session.getTemporaryDirname());

        File[] files = listFiles(tmpdir, regex);

        for (File file: files) {
            if (file.isFile()) {
                String cfnFilename = file.getName();
                MessageFormat mf = new MessageFormat(target + "-{0}.cfn");
                Object[] objs = null;
                // A name that fails to parse keeps id 0.
                int id = 0;
                try {
                    objs = mf.parse(cfnFilename);
                    if (objs.length == 1) {
                        id = Integer.parseInt((String)objs[0]);
                    }
                } catch (Exception e) {
                    // nothing
                }
                // Cutting three characters keeps the dot, so "photo-2.cfn" becomes "photo-2.dat".
                String datFilename = cfnFilename.substring(0, cfnFilename.length() - 3) + "dat";
                String rmvFilename = cfnFilename.substring(0, cfnFilename.length() - 3) + "rmv";
                File rmvFile = new File(tmpdir.getAbsolutePath() + "/"+ rmvFilename);

                // An entry is included when either flag is true, or when it has no .rmv marker.
                // With both flags false, entries marked for removal are hidden.
                if (updateFlag || includeRmv || !rmvFile.exists()) {
                    TemporaryFile tmpFile = makeTemporaryFile(id, cfnFilename, datFilename);
                    list.add(tmpFile);
                    if (log.isTraceEnabled()) {
                        log.trace(tmpFile.getAbsoluteFilename() + ": " + tmpFile.getClientFilename());
                    }
                }
            }
        }

        return list;
    }


    /**
     * テンポラリファイルを取得する
     * @param tmpId ファイルID
     * @return テンポラリファイルオブジェクト
     */
    public TemporaryFile getTemporaryFile(int tmpId) {
        FileUtil.getSafeFile(new File(session.getTemporaryDirname() + "/.dummy"));
        // The names are built without checking that the files exist. A missing .dat leaves the
        // absolute name null.
        String filename = target + "-" + String.valueOf(tmpId);

        String cfnFilename = filename + ".cfn";
        String datFilename = filename + ".dat";
        return makeTemporaryFile(tmpId, cfnFilename, datFilename);
    }

    /**
     * テンポラリファイルオブジェクトを作成して返す
     * @param id ID
     * @param cfnFilename cfnファイル名
     * @param datFilename datファイル名
     * @return テンポラリファイルオブジェクト
     */
    private TemporaryFile makeTemporaryFile(int id, String cfnFilename, String datFilename) {
        File tmpdir = new File(session.getTemporaryDirname());
        File cfnFile = new File(tmpdir.getAbsolutePath() + "/" + cfnFilename);
        File datFile = new File(tmpdir.getAbsolutePath() + "/" + datFilename);
        TemporaryFile tmpFile = new TemporaryFile();

        // The absolute name and size are set only when the .dat exists. copyTarget and
        // removeMarkedAs test the absolute name for null before using it.
        if (datFile.exists()) {
            tmpFile.setAbsoluteFilename(datFile.getAbsolutePath());
            tmpFile.setFileSize(datFile.length());
        }

        if( cfnFile.exists() ){
            tmpFile.setCfnFilename(cfnFile.getAbsolutePath());
        }
        // Set to the .cfn's short name even when that file does not exist.
        tmpFile.setFilename(cfnFile.getName());

        tmpFile.setId(id);
        tmpFile.readCFN(cfnFile);
        return tmpFile;
    }


    /**
     * テンポラリファイルのベースファイル名を生成する.
     * @param id テンポラリファイルID
     * @return ベースファイル名
     */
    protected String baseFilename(int id) {
        return baseFilename(target,id);
    }

    /**
     * テンポラリファイルのベースファイル名を生成する.
     * @param keyString ファイルキー
     * @param id テンポラリファイルID
     * @return ベースファイル名
     */
    private String baseFilename(String keyString, int id) {
        // For tempdir "/tmp/s", key "photo" and id 3 this gives "/tmp/s/photo-3". The flag helpers
        // pass a dotted key with id 0.
        StringBuilder bufFilename = new StringBuilder();
        bufFilename.append(session.getTemporaryDirname());
        bufFilename.append("/");
        bufFilename.append(keyString);
        bufFilename.append("-");
        bufFilename.append(id);
        return bufFilename.toString();
    }

    /**
     * Constructor
     * @param session セッション
     * @param target ファイル種別
     */
    public UploadUtils(Session session, String target) {
        setSession(session);
        // setTarget validates the value, so an invalid target makes the constructor throw
        // IllegalArgumentException.
        setTarget(target);
    }

    /**
     * テンポラリファイルのコピーを行う。
     * @param target2 コピー先のターゲット
     * @return 新しく作成した、UploadUtils
     * @throws SQLException
     * @throws IOException
     */
    public UploadUtils copyTarget(String target2) throws SQLException, IOException {
        // The copy uses the same session, so it works in the same temporary directory under the
        // new target.
        UploadUtils util = new UploadUtils(session, target2);

        // Only the id-0 entry is copied.
        TemporaryFile tf = getTemporaryFile(0);

        if (tf != null && tf.getAbsoluteFilename() != null) {
            File file = new File(tf.getAbsoluteFilename());
            util.unsetUpdateFlag();
            util.setDirtyFlag(false);
            // Both flags of the new target are cleared first. The content is then copied as a
            // single-use entry with ext ".img", giving "<target2>-0.dat.img" plus a four-line
            // .cfn.
            util.putTemporaryFile(file, tf.getClientFilename(), false, ".img");
        }

        return util;
    }

    /**
     * Dirtyフラグの設定を行う。
     * @param flag 設定フラグ
     * @throws IOException
     */
    public void setDirtyFlag(boolean flag) throws IOException {
        File file = new File(genDirtyFlagFilename());
        if (flag) {
            // touch creates the file or updates its modification time, and clearing deletes it.
            // Only whether the file exists carries the flag.
            FileUtils.touch(file);
        } else {
            if (file.exists()) {
                file.delete();
            }
        }
    }

    public boolean isDirtyFlag() throws IOException {
        File file = FileUtil.getSafeFile(genDirtyFlagFilename());

        return file.exists();
    }

    private String genDirtyFlagFilename() {
        // For target "photo" this gives "<tempdir>/.fileUploadDirtyFlag-photo-0", named like the
        // update flag but with a separate prefix.
        return baseFilename(".fileUploadDirtyFlag-" + target , 0);
    }
}
