/*
 * Extracts plain text as a char array from file bytes with the Dhktf library, through one lazily
 * created shared instance. Construction installs the bundled library directory under the data
 * directory when its license file is missing, checks the license, and reads two size limits from
 * the system defaults into static fields used by every later extraction. Each extraction runs a
 * fixed sequence: create Dhktf, set limits and directory, init, open, detect_type, read_text,
 * getData. Any failure yields null, and the handle is closed in finally unless init failed. main
 * runs one extraction from the command line after starting the application.
 */
package jp.co.fenritia.insuite.common.search;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import jp.co.fentero.Exceptions.JavaCatExceptions;
import jp.co.fentero.javacat.Dtf.Dhktf;
import jp.co.fentero.javacat.Lbase.Dhkinfo;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.file.FileDAO;
import jp.co.fenritia.insuite.system.utils.FileUtil;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DhktfConverter {

    /**
     * Set by the constructor and read by every extraction, which passes its parent directory to
     * Dhktf, so an instance must exist before getFenteroChars runs.
     */
    private static File javacatPropFile;
    private static final Log log = LogFactory.getLog(ContentMap.class);
    /**
     * 250 * 1024 * 1024 = 262,144,000 bytes, used when the system default sets no max-file-size.
     */
    private static int DHKTF_MAX_FILE_SIZE_DEFAULT = 250 * 1024 * 1024;
    /**
     * If reading the setting throws, this keeps its earlier value, which is 0 before the first
     * construction.
     */
    private static int dhktfMaxFileSize;
    /**
     * 1024 * 1024 = 1,048,576 bytes, used when no max-buf-size is configured.
     */
    private static int DHKTF_MAX_BUF_SIZE_DEFAULT = 1024 * 1024;
    private static int dhktfMaxBufSize;
    /**
     * Created on first use by getInstance and then reused.
     */
    private static DhktfConverter converter;

    private DhktfConverter() {

        //日本語処理 initialize

        // データディレクトリの下に dhklib ディレクトリをつくる
        File dataDir = new File(Application.getHibikiApplication().getDataDirectory());
        // The library's working files, license and properties all live in this directory under the
        // data directory.
        File dhklib = new File(dataDir, "dhklib");
        File license = new File(dhklib, "javacat.lic");
        javacatPropFile = new File(dhklib, "javacat.properties");
        // A missing license file is the only trigger for a fresh install; an existing directory
        // with a license is left untouched.
        if (!license.exists()) {
            try {
                // Removes any partial leftovers before unzipping; the bundled zip must create
                // dhklib/javacat.properties, because it is read back right after.
                FileUtils.deleteDirectory(dhklib);
                FileUtil.unzipFromInputStream(ContentMap.class.getResourceAsStream("dhklib.zip"), dataDir);
                Properties props = new Properties();
                try (FileInputStream in = new FileInputStream(javacatPropFile)) {
                    props.load(in);
                }
                String dir = dhklib.getAbsolutePath();
                // For example, "C:\data\dhklib" becomes "/data/dhklib": the drive prefix is
                // dropped and the backslashes are turned into slashes.
                if (dir.startsWith("C:\\")) {
                    dir = dir.substring(2).replace('\\', '/');
                    props.setProperty("LOG_FILE", "javacat.log");
                }
                // Points the library at its actual install location, which differs from one data
                // directory to another.
                props.setProperty("DIRECTORY", dir);
                try (FileOutputStream out = new FileOutputStream(javacatPropFile)) {
                    props.store(out, "created by Hibiki ContentMap.java at " + new Date());
                }
                log.info("installed Fentero library directory to " + dataDir.getAbsolutePath());
            } catch (Exception e) {
                log.error("failed to install Fentero library to " + dataDir.getAbsolutePath(), e);
            }
        }

        // ライセンスチェック
        Dhkinfo info = new Dhkinfo();
        // Negative means the license could not be read, 0 is valid, and positive values are
        // specific errors such as 1 (checksum) and 3 (expired); none of these stops construction.
        int lic = info.read_license(javacatPropFile.getAbsolutePath());
        if (lic >= 0) {
            log.info("initialized Fentero license ");
            if (lic == 1) {
                log.fatal("Fentero license error: checksum error");
            } else if (lic == 3) {
                log.fatal("Fentero license error: license expired " + info.get_expiration());
            } else if (lic > 0) {
                log.fatal("Fentero license error: " + lic);
            }
            log.trace("License System Name: " + info.get_system_name());
            log.trace("License Program Name: " + info.get_program_name());
            log.info("License Expiration: " + info.get_expiration());
            log.info("Fentero version " + info.get_version());
        } else {
            log.fatal("Fentero license error: failed to read license file");
        }

        info.close();

        // init dhktfMaxFileSize
        initDhktfMaxFileSize();

        // init dhktfMaxBufSize
        initDhktfMaxBufSize();
    }

    private void initDhktfMaxFileSize() {

        try {
            // "system.fullTextSearch.fentero.max-file-size"が指定された場合はその値をdhktfMaxFileSizeに指定する
            String maxFileSizeKey = "system.fullTextSearch.fentero.max-file-size";
            // getInt falls back to the default when the key is absent; an exception is logged and
            // the field keeps its value.
            dhktfMaxFileSize = Application.getHibikiApplication().getSystemDefault().getInt(maxFileSizeKey, DHKTF_MAX_FILE_SIZE_DEFAULT);
            log.info(String.format("Fentero MAX_FILE_SIZE set to %d", dhktfMaxFileSize));

        } catch (Exception e) {
            log.warn("error on system.fullTextSearch.fentero.max-file-size in default.xml, ignored.");
        }
    }

    private void initDhktfMaxBufSize() {

        try {
            // "system.fullTextSearch.fentero.max-buf-size"が指定された場合はその値をdhktfMaxBufSizeに指定する
            String maxBufSizeKey = "system.fullTextSearch.fentero.max-buf-size";
            dhktfMaxBufSize = Application.getHibikiApplication().getSystemDefault().getInt(maxBufSizeKey, DHKTF_MAX_BUF_SIZE_DEFAULT);
            log.info(String.format("Fentero MAX_BUF_SIZE set to %d", dhktfMaxBufSize));

        } catch (Exception e) {
            log.warn("error on system.fullTextSearch.fentero.max-buf-size in default.xml, ignored.");
        }
    }

    public static void init() {
        // Forces construction, so the install and the license check happen when init is called
        // rather than at the first extraction.
        getInstance();
    }

    public char[] getFenteroChars(String repositoryFileId) {
        // 対象ファイルをbyte[]に読み取り

        byte[] targetByteArray;
        try {
            // Loads the whole repository file into memory before extraction; a read failure is
            // logged and gives null.
            targetByteArray = readByteArray(repositoryFileId);
        } catch (IOException e) {
            log.error("failed to openInputStream fileId: " + repositoryFileId);
            return null;
        }

        return getFenteroChars(targetByteArray, repositoryFileId);
    }

    public char[] getFenteroChars(byte[] targetByteArray, String repositoryFileId) {

        // 対象ファイルをByte[]に読み取れていない場合
        if (targetByteArray == null) {
            return null;
        }

        // Start time for the duration logged in finally, which covers every exit path.
        long started = System.currentTimeMillis();

        Dhktf dhktf = null;

        try {

            // テキスト抽出対象サイズを超えていた場合Errorを返す
            dhktf = new Dhktf(targetByteArray, targetByteArray.length);
            // The limits must be set before init and open, which apply them; open reports an
            // oversized input as -5.
            dhktf.setMaxFileSize(dhktfMaxFileSize);

            // 処理バッファサイズを設定
            dhktf.setMaxBufSize(dhktfMaxBufSize);

            dhktf.setDirectory(javacatPropFile.getParent());
            //ライセンス登録
            int license_flag = dhktf.init();
            // Any nonzero result stops extraction for this file; the switch only picks an extra
            // log message, and codes not listed get only the generic message above.
            if (license_flag != 0) {
                log.fatal(String.format("failed to read Fentero license file, error number : %d cannot index : %s", license_flag, repositoryFileId));
                switch (license_flag) {
                    case -1:
                        log.fatal("Fentero license error: I/O error license file can not be read");
                        break;
                    case 1:
                        log.fatal("Fentero license error: checksum error");
                        break;
                    case 3:
                        log.fatal("Fentero license error: license expired");
                        break;
                    case 4:
                        log.fatal("Fentero license error: Application check error");
                        break;
                }
                // ライセンス登録に失敗した場合は close しない
                dhktf = null;
                return null;

            }

            int size;
            size = dhktf.open(); //戻り値 : 0>エラー　1～変換されたサイズ
            // An oversized file returns null before type detection; finally still closes the
            // handle.
            if (size == -5) {
                log.warn(String.format("%s size %d over Fentero MAX_FILE_SIZE %d.file index ignore", repositoryFileId, targetByteArray.length, dhktfMaxFileSize));
                return null;
            }
            if (log.isDebugEnabled()) {
                log.debug(String.format("Fentero convert size : %d", size));
            }
            int type;
            int openflag = 0;
            int mcc_flag = 98;
            int zenkana_flag = 1;
            type = dhktf.detect_type(openflag, mcc_flag, zenkana_flag);

            // Any non-positive type ends extraction with null; the switch only picks the message,
            // and 0 (unknown file type) is logged at trace rather than warn.
            if (type <= 0) {
                switch (type) {
                    case -1:
                        log.warn(String.format("Fentero system error: %s", repositoryFileId));
                        break;
                    case -2:
                        log.warn(String.format("Fentero failed to allocate memory: %s", repositoryFileId));
                        break;
                    case -3:
                        log.warn(String.format("Fentero File I/O error: %s", repositoryFileId));
                        break;
                    case -4:
                        log.warn(String.format("Fentero argument error: %s", repositoryFileId));
                        break;
                    case -5:
                        log.warn(String.format("Fentero MAX_FILE_SIZE Limit over: %s", repositoryFileId));
                        break;
                    case -6:
                        log.warn(String.format("Fentero Format error: %s", repositoryFileId));
                        break;
                    case -7:
                        log.warn(String.format("Fentero Can not text output for PDF password protection: %s", repositoryFileId));
                        break;
                    case -8:
                        log.warn(String.format("Fentero Can not text output for MS Office password: %s", repositoryFileId));
                        break;
                    case 0:
                        log.trace(String.format("Fentero can not text output for unknown file type: %s", repositoryFileId));
                        break;
                    default:
                        log.warn(String.format("Fentero other error type : %d %s", type, repositoryFileId));
                        break;
                }
                return null;
            }

            // テキストを読み取り
            int ret;
            // Uses the type detected above; a nonzero result is logged as a warning and gives
            // null.
            ret = dhktf.read_text(type);
            if (ret != 0) {
                // 抽出できなくても処理を止めない。警告のみにとどめる
                log.warn(String.format("Fentero read_text error can not be extracted : %s", repositoryFileId));

                return null;
            }

            // テキストを取得
            char[] data;
            // The array is taken before the finally block closes the handle.
            data = dhktf.getData();

            // データを返す
            return data;

        } catch (JavaCatExceptions ex) {
            log.error("Fentero failed with an JavaCatException for " + repositoryFileId, ex);
        } catch (Error e) {
            log.error("Fentero failed with an error for " + repositoryFileId, e);
        } catch (Exception e) {
            log.error("Fentero failed with an exception for " + repositoryFileId, e);
        } finally {
            if (log.isInfoEnabled()) {
                log.info(String.format("Fentero for %s took %d ms", repositoryFileId, System.currentTimeMillis() - started));
            }

            // dhktf is null when its construction threw or when init failed and the code above
            // cleared it; in every other case the handle is closed here.
            if (dhktf != null) {
                dhktf.close();
            }
        }

        // Reached only after one of the catch blocks.
        return null;

    }

    public byte[] readByteArray(String repositoryFileId) throws FileNotFoundException, IOException {
        // try-with-resources closes the repository stream even when reading fails.
        try (InputStream input = FileDAO.getInstance().openInputStream(repositoryFileId)) {
            return IOUtils.toByteArray(input);
        }
    }

    /**
     * synchronized so that concurrent first calls still construct only one instance and run the
     * install and license check once.
     */
    public static synchronized DhktfConverter getInstance() {

        if (converter == null) {
            converter = new DhktfConverter();
        }

        return converter;

    }

    /**
     * オフライン変換用（デバッグ）
     *
     * @param args [0]入力ファイルパス or SmartDBのfileId [1]出力ファイルパス
     */
    public static void main(String[] args) {
        // Exactly two arguments are needed; otherwise usage is printed and the process exits with
        // -1.
        if (args.length != 2) {
            System.out.println("Usage: java -cp <classpath> jp.co.fenritia.insuite.common.search.DhktfConverter <input> <output>");
            System.out.println("---------------------------------");
            System.out.println("  Parameter <input> is either a file path, or a SmartDB fileId");
            System.out.println("  Parameter <output> is an output file path");
            System.exit(-1);
        }

        SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss,SSS");

        //初期化
        try {
            // The startup schema check is turned off before the application initializes for this
            // standalone run.
            System.setProperty("hibiki.system.database.check-schema-on-startup", "false");
            System.out.format("%s SmartDB初期化...\n", dt.format(new Date()));
            Application.init1();
            System.out.format("%s SmartDB初期化完了\n", dt.format(new Date()));
        } catch (Exception e) {
            e.printStackTrace();
            System.out.format("%s SmartDB初期化に失敗しました。\n", dt.format(new Date()));
            System.exit(-1);
        }

        long t1 = System.currentTimeMillis();
        // Builds an instance directly, which still runs the install, the license check and the
        // limit setup, and also fills the shared static fields.
        DhktfConverter dhk = new DhktfConverter();
        File input = new File(args[0]);
        char[] result;
        // An existing regular file is read from disk; anything else is treated as a repository
        // fileId.
        if (input.isFile()) {
            byte[] bytes = null;
            try {
                // On a read failure bytes stays null, which getFenteroChars turns into a null
                // result, and the run exits with -1.
                bytes = FileUtils.readFileToByteArray(input);
            } catch (IOException e) {
                e.printStackTrace();
            }
            result = dhk.getFenteroChars(bytes, args[0]);
        } else {
            result = dhk.getFenteroChars(args[0]);
        }
        if (result == null) {
            System.out.format("%s '%s'からのテキスト抽出は失敗しました。\n", dt.format(new Date()), args[0]);
            System.exit(-1);
        }

        // output
        File output = new File(args[1]);
        // FileWriter writes the characters in the platform default encoding.
        try (FileWriter w = new FileWriter(output)) {
            w.write(result);
        } catch (IOException e) {
            e.printStackTrace();
            System.out.format("%s ファイル'%s'の書き込みが失敗しました。\n", dt.format(new Date()), args[1]);
            System.exit(-1);
        }
        long t2 = System.currentTimeMillis();
        System.out.format("%s デ変研テキスト抽出は成功しました。抽出結果ファイル: %s, 所要時間 %d ms\n", dt.format(new Date()), args[1], t2 - t1);
        // The exit status is 0 on success and -1 on every failure path above.
        System.exit(0);
    }
}
