/*
 * Expands each readable .zip file in one directory into a folder of the same base name under the
 * web application directory, once per call to run(). A failed listing, or a path that is not a
 * directory, ends the run. A file that cannot be read, is not a regular file, or has a base name
 * that matches a reserved name such as WEB-INF, css or custom is logged and skipped. Extraction
 * goes into the folder as found, creating it when it is absent.
 */
package jp.co.fenritia.insuite.system;

import com.google.common.io.Files;

import java.io.File;
import java.io.FilenameFilter;

import jp.co.fenritia.insuite.system.utils.FileUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MediaZipsExpander implements Runnable {

    private static final Log log = LogFactory.getLog(MediaZipsExpander.class);

    private final File webappDir;
    private final File mediaZipDir;

    public MediaZipsExpander(File webappDir, File mediaZipDir){
        this.webappDir = webappDir;
        this.mediaZipDir = mediaZipDir;
    }

    @Override
    public void run() {

        String[] filenames;
        try {
            filenames = mediaZipDir.list(new FilenameFilter(){
                @Override
                public boolean accept(File dir, String name) {
                    // The suffix test is case-sensitive, so a.ZIP is not listed.
                    return name.endsWith(".zip");
                }});
        } catch(SecurityException e){
            log.error(String.format("Access denied for %s, refresh ignored.", mediaZipDir.getAbsolutePath()));
            return;
        }

        // File.list returns null when the path is not a directory or an I/O error occurs.
        if (filenames == null) {
            log.error(String.format("%s is not a directory? refresh ignored.", mediaZipDir.getAbsolutePath()));
            return;
        }

        for (String filename : filenames) {
            File file = new File(mediaZipDir, filename);
            if (!file.canRead()) {
                log.info(String.format("Access denied for %s, ignored.", filename));
                continue;
            } else if (!file.isFile()) {
                log.info(String.format("%s is not a file, ignored.", filename));
                continue;
            }


            // Guava drops only the last extension, so site.v2.zip gives the folder name site.v2.
            String name = Files.getNameWithoutExtension(filename);

            //先にMEDIAZIPのファイル名チェック。
            if(name.equalsIgnoreCase("META-INF") || name.equalsIgnoreCase("WEB-INF") ||
                name.equalsIgnoreCase("css") || name.equalsIgnoreCase("js") ||
                name.equalsIgnoreCase("images") || name.equalsIgnoreCase("dui") ||
                name.equalsIgnoreCase("activeX") || name.equalsIgnoreCase("layout") ||
                name.equalsIgnoreCase("template") || name.equalsIgnoreCase("doFOff.vm") ||
                name.equalsIgnoreCase("all")) {
                log.warn(String.format("Refused filename %s for media zip, ignored.", filename));
                continue;
            }
            //上記以外にcustomも除外対象とする。
            if(name.equalsIgnoreCase("custom")) {
                log.warn(String.format("Refused filename %s for media zip, ignored.", filename));
                continue;
            }

            File destDir = new File(webappDir, name);
            // mkdir creates only this one level, so webappDir must already exist. After a denial
            // the loop still goes on to unzip.
            if (!destDir.exists()) {
                try {
                    destDir.mkdir();
                } catch (SecurityException e) {
                    log.error(String.format("Make dir %s for expanding %s denied, ignore.", destDir.getAbsolutePath(), filename));
                }
            }

            // An existing folder is extracted into as it is; nothing here clears its earlier
            // content.
            FileUtil.unzip(file, destDir, false);

            log.info(String.format("Finished for expanding media zip file %s", filename));
        }
    }

}
