/*
 * Maps file IDs of three kinds to storage. Cloud IDs are a 64-hex hash, a size and an optional
 * ".thumbnail" suffix, and are served through the cloud storage DAO. IDs containing a slash are
 * paths resolved against the data directory. Other IDs are local 32-hex IDs stored under
 * brd/data_file/xx/yy/id. Each public method classifies the ID before choosing a path or stream.
 * New local IDs come from a UUID. Backup writes local files into a zip under their relative paths,
 * and restore writes them back, refusing entries that resolve outside the data directory.
 */
package jp.co.fenritia.insuite.system.file;

import com.google.common.base.CharMatcher;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.Enumeration;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.annotation.Nonnull;

import jp.co.fenritia.hibiki.cloudstorage.CloudStorageDAO;
import jp.co.fenritia.hibiki.cloudstorage.CloudStorageManager;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.utils.FileUtil;
import jp.co.fenritia.insuite.system.utils.StringUtil;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Repositoryファイル永続化DAOです。
 */
public class FileDAO {

    /**
     * Receives warnings for unreadable files during backup, existence checks, timestamps and
     * sizes, and errors for failed backups.
     */
    private static final Log log = LogFactory.getLog(FileDAO.class);

    /**
     * Simple Singleton
     */
    private static final FileDAO singleton = new FileDAO();

    /**
     * Private so that the static singleton returned by getInstance is the only instance.
     */
    @SuppressWarnings("unused")
    private FileDAO() {
    }

    public static FileDAO getInstance() {
        return singleton;
    }

    /** ファイルを保存するdata_fileの親Directory */
    public static final String DATA_FILE_BASE_DIRECTORY = "brd/data_file";

    /**
     * SmartDB Local DataStorageに、fileをコピーで保存します。
     *
     * @param file 保存対象File
     * @return ファイルID
     * @throws IOException
     */
    public String saveSmartDBLocalFile(File file) throws IOException {
        // The stream opened here is closed in finally, even when the copy fails.
        FileInputStream in = FileUtil.getSafeInputStream(file);
        try {
            return saveSmartDBLocalFile(in);
        } finally {
            in.close();
        }
    }

    /**
     * SmartDB Local DataStorageに、ストリームの内容をコピーで保存します。
     *
     * @param inStream 保存対象の入力ストリーム
     * @return ファイルID
     * @throws IOException
     */
    public String saveSmartDBLocalFile(InputStream inStream) throws IOException {
        String newId = newSmartDBLocalFileId();
        File newFile = getSmartDBLocalFile(newId);
        // Parent directories are created because the two-level hash directories for a fresh ID
        // usually do not exist yet.
        Files.createParentDirs(newFile);
        FileUtil.copyFileFromInputStream(inStream, newFile);
        return newId;
    }

    /**
     * InputStreamを開きます。
     *
     * @param fileId
     * @return InputStream, never null
     * @throws FileNotFoundException ファイルが見つからない場合
     */
    public @Nonnull InputStream openInputStream(String fileId) throws FileNotFoundException {
        // Cloud IDs are tried first. A disabled DAO and an IOException are both reported as
        // FileNotFoundException, so callers handle a single exception type.
        if (isCloudFileId(fileId)) {
            CloudStorageDAO dao = CloudStorageManager.getCloudStorageDAO();
            if (dao == null) {
                throw new FileNotFoundException(String.format("Failed to open cloud stream %s because DAO is disabled", fileId));
            }
            try {
                return dao.openInputStream(fileId);
            } catch (IOException e) {
                throw new FileNotFoundException(String.format("Failed to open cloud stream %s: %s", fileId, e.getMessage()));
            }
        }
        // Any ID containing a slash is treated as a path, absolute or relative to the data
        // directory.
        if (StringUtil.isContainSlash(fileId)) {
            String absolutePath = absolutizePath(fileId);
            return new FileInputStream(absolutePath);
        } else {
            return new FileInputStream(getSmartDBLocalFile(fileId));
        }
    }

    /**
     * 指定されたパスが相対パスである場合、絶対パスに変換します。
     *
     * @param path
     *            絶対パスの場合変換しません
     * @return dataディレクトリ以下のパスを渡した場合見つからないので変換が必要
     */
    public static String absolutizePath(String path) {
        // A path counts as relative when it has no leading slash or backslash and no ":/" or ":\".
        // With a data directory of "data", "brd/a" becomes "data/brd/a", while "data/brd/a" and
        // "/tmp/a" come back unchanged.
        if (!path.startsWith("/") && !path.startsWith("\\") && !path.contains(":/") && !path.contains(":\\")) {
            String dataDirectory = Application.getHibikiApplication().getDataDirectory();
            if (path.startsWith(dataDirectory)) {
                return path;
            } else {
                return String.format("%s/%s", dataDirectory, path);
            }
        }
        return path;
    }

    /**
     * 新規のSmartDB Local File IDを作成します。
     *
     * @return
     */
    private String newSmartDBLocalFileId() {
        String uuid = UUID.randomUUID().toString();
        // A UUID string is 36 characters including four hyphens. Removing the hyphens leaves 32
        // hex characters, which is the form smartdbLocalPattern accepts.
        return StringUtils.remove(uuid, '-');
    }

    /**
     * 渡されたFile IDに対して、物理ファイルを削除します。
     *
     * @param fileIds
     */
    public void deleteSmartDBLocalFile(String... fileIds) {
        // A null array deletes nothing. deleteQuietly also ignores files that are already gone.
        if (fileIds == null) {
            return;
        }

        for (String id : fileIds) {
            FileUtils.deleteQuietly(getSmartDBLocalFile(id));
        }
    }

    private Path getSmartDBLocalPath(String fileId) {
        String relativePath = getSmartDBLocalRelativePathString(fileId);
        return Paths.get(absolutizePath(relativePath));
    }

    private File getSmartDBLocalFile(String fileId) {
        return getSmartDBLocalPath(fileId).toFile();
    }

    /**
     * File IDから、物理ディレクトリからの相対パス文字列を取得します。
     *
     * @param fileId
     * @return
     */
    private String getSmartDBLocalRelativePathString(String fileId) {
        // For a "main,thumbnail" pair only the main ID picks the path. For example, "0a1b2c…" maps
        // to brd/data_file/0a/1b/0a1b2c…. IDs shorter than four characters make substring throw
        // StringIndexOutOfBoundsException.
        if (fileId.contains(",")) {
            // サムネイルIDを含む場合は本体のIDを使う
            fileId = fileId.split(",")[0];
        }
        return String.format("%s/%s/%s/%s", DATA_FILE_BASE_DIRECTORY, //
                fileId.substring(0, 2), //
                fileId.substring(2, 4), //
                fileId);
    }

    /**
     * InputStreamの内容を、新しいファイルID名に改名してコピーします。
     *
     * @param fileId
     * @return 新たに生成したファイルID
     * @throws IOException ファイルの読み書きに失敗
     */
    public String copySmartDBLocalFile(String fileId) throws IOException {
        // The source may be any ID form that openInputStream accepts, but the copy always gets a
        // new local ID. The source stream is closed by try-with-resources.
        try (InputStream input = openInputStream(fileId)) {
            return saveSmartDBLocalFile(input);
        }
    }

    /**
     * SmartDB Local File上でファイルが存在するかチェックします。
     *
     * @param fileId ファイルID
     * @return 存在すればtrue
     */
    public boolean existsSmartDBLocalFile(String fileId) {
        return getSmartDBLocalFile(fileId).exists();
    }

    /**
     * SmartDB Local File上でファイルの最終更新日時を取得します。
     *
     * @param fileId ファイルID
     * @return 最終更新日時（ミリ秒）
     */
    public long lastModifiedSmartDBLocal(String fileId) {
        return getSmartDBLocalFile(fileId).lastModified();
    }

    /**
     * 渡されたFile IDに対して、物理ファイルのファイルサイズを取得します。
     *
     * @param fileIds ファイルID
     * @return ファイルサイズ
     */
    public long getSmartDBLocalFileSize(String... fileIds) {
        if (fileIds == null) {
            return 0l;
        }
        long fileSize = 0l;
        for (String fileId : fileIds) {
            File f = getSmartDBLocalFile(fileId);
            // Missing files and directories add nothing to the total, and a null array returns 0.
            if (f.exists() && f.isFile()) {
                fileSize += f.length();
            }
        }
        return fileSize;
    }

    /**
     * Exactly 32 hex characters in either case, which matches the IDs that newSmartDBLocalFileId
     * produces.
     */
    private static final Pattern smartdbLocalPattern = Pattern.compile("^[A-Fa-f0-9]{32}$");

    public boolean isSmartDBLocalFileId(String fileId) {
        boolean matched = false;
        // A comma form must have exactly two parts that both match. For example, "x,y,z" and "id,"
        // (where split drops the empty tail, leaving one part) both give false.
        if (fileId.contains(",")) {
            String[] ids = fileId.split(",");
            if (ids.length == 2) {
                Matcher m0 = smartdbLocalPattern.matcher(ids[0]);
                Matcher m1 = smartdbLocalPattern.matcher(ids[1]);
                matched = m0.matches() && m1.matches();
            }
        } else {
            matched = smartdbLocalPattern.matcher(fileId).matches();
        }

        return matched;
    }

    /**
     * Entries are named by their relative data path so that restoreFromZipFile can absolutize them
     * back. An entry is opened before its file is, so an unreadable ID still leaves an empty entry
     * after the warning. Any other exception deletes the partial zip and the method returns null.
     */
    public File backupSmartDBLocalToZipFile(String path, String... fileIds) throws IOException {
        File tmpFile = new File(path);
        try (ZipOutputStream zipOutput = new ZipOutputStream(new FileOutputStream(tmpFile))) {

            for (String id : fileIds) {
                ZipEntry entry = new ZipEntry(getSmartDBLocalRelativePathString(id));
                zipOutput.putNextEntry(entry);

                try (InputStream inputStream = openInputStream(id)) {
                    IOUtils.copy(inputStream, zipOutput);
                } catch (FileNotFoundException e) {
                    log.warn("Failed to openInputStream which fileId = " + id);
                } finally {
                    zipOutput.closeEntry();
                }
            }
        } catch (Exception e) {
            log.error("failed to backup for fileService", e);
            tmpFile.delete();
            tmpFile = null;
        }
        return tmpFile;
    }

    /**
     * トランザクション時に保存したZipファイルからSmartDB Localのファイル状態を復元します.
     *
     * @param inputFile
     *            復元時の入力ファイル
     * @throws ZipException
     *             Zipファイルとして展開できない場合
     * @throws IOException
     *             Zipファイルのオープンに失敗した場合
     */
    public void restoreFromZipFile(File inputFile) throws ZipException, IOException {
        // The zip is closed in finally. Entries already written before a rejected or failing entry
        // stay on disk.
        ZipFile zipFile = new ZipFile(inputFile);
        try {
            Path baseDirectory = Paths.get(Application.getHibikiApplication().getDataDirectory()).toAbsolutePath().normalize();
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.isDirectory()) {
                    continue;
                }
                // Normalizing collapses ".." before the check, so "brd/../../x" is caught.
                // Path.startsWith compares whole components, so "/data2/x" does not count as
                // inside "/data".
                Path target = Paths.get(absolutizePath(entry.getName())).toAbsolutePath().normalize();
                if (!target.startsWith(baseDirectory)) {
                    throw new ZipException("Zip entry is outside of the data directory: " + entry.getName());
                }
                InputStream entryInputStream = zipFile.getInputStream(entry);
                FileUtil.copyFileFromInputStream(entryInputStream, target.toFile());
                entryInputStream.close();
            }
        } finally {
            zipFile.close();
        }
    }

    /**
     * ファイルをリポジトリから取得します.
     *
     * @param fileId
     *            ファイルID
     * @return ファイル
     * @throws IOException
     *             指定されたIDが不正な場合
     */
    public File getRepositoryFile(String fileId) throws IOException {
        Path path = getRepositoryPath(fileId);
        // A null path, from a null ID or a disabled cloud DAO, becomes a null File rather than an
        // exception.
        return path != null ? path.toFile() : null;
    }

    /**
     * ファイルをリポジトリから取得します.
     *
     * @param fileId
     *            ファイルID
     * @return ファイル
     * @throws IOException
     *             指定されたIDが不正な場合
     */
    public Path getRepositoryPath(String fileId) throws IOException {

        if (fileId == null) {
            return null;
        }

        Path path;
        // Slash IDs are checked before cloud IDs. A cloud ID with a disabled DAO yields null,
        // which callers treat as a missing file.
        if (StringUtil.isContainSlash(fileId)) {
            path = Paths.get(absolutizePath(fileId));
        } else if (isCloudFileId(fileId)) {
            CloudStorageDAO dao = CloudStorageManager.getCloudStorageDAO();
            if (dao != null) {
                path = dao.getPath(fileId);
            } else {
                // ファイルサービスが無効化されている場合はファイルが存在しないとみなす
                path = null;
            }
        } else {
            path = getSmartDBLocalPath(fileId);
        }
        return path;
    }

    /**
     * Cloud FileのIDかどうかを調べます。
     *
     * @param fileId ファイルID
     * @return Cloud FileのIDと判断された場合はtrue
     */
    public boolean isCloudFileId(String fileId) {
        // StringUtils.split drops empty tokens. "<64 hex>.1024" and "<64 hex>.1024.thumbnail"
        // pass, while "<64 hex>.10a" or a 63-character hash fail.
        String[] arr = StringUtils.split(fileId, '.');
        if (arr.length < 2 || arr.length > 3) {
            return false;
        }
        if (arr[0].length() != 64) {
            return false;
        }
        if (!CharMatcher.anyOf("0123456789abcdefABCDEF").matchesAllOf(arr[0])) {
            return false;
        }

        if (!CharMatcher.DIGIT.matchesAllOf(arr[1])) {
            return false;
        }

        if (arr.length == 3) {
            if (!arr[2].equals("thumbnail")) {
                return false;
            }
        }

        return true;
    }

    /**
     * ファイルの内容からCloud FileのIDを算出します。
     *
     * @param file 対象ファイル
     * @return ファイルID
     * @throws IOException 入出力エラー
     */
    public String getCloudFileId(Path file) throws IOException {

        try (InputStream is = java.nio.file.Files.newInputStream(file)) {
            // Produces "<sha256 hex>.<byte count>". The hash is 64 lowercase hex characters, so
            // the result passes isCloudFileId.
            return String.format("%s.%d", DigestUtils.sha256Hex(is), java.nio.file.Files.size(file));
        }
    }

    /**
     * 指定したFile IDに対応するファイルが存在するかをチェックします。
     *
     * @param fileId ファイルID
     * @return ファイルが存在していればtrue
     */
    public boolean exists(String fileId) {
        if (isCloudFileId(fileId)) {
            CloudStorageDAO dao = CloudStorageManager.getCloudStorageDAO();
            try {
                // A disabled DAO or an IOException both answer false; only the IOException is
                // logged.
                return (dao != null) ? dao.exists(fileId) : false;
            } catch (IOException e) {
                log.warn(String.format("Failed to open cloud stream %s: %s", fileId, e.getMessage()));
                return false;
            }
        }
        if (StringUtil.isContainSlash(fileId)) {
            return java.nio.file.Files.exists(Paths.get(absolutizePath(fileId)));
        } else {
            return existsSmartDBLocalFile(fileId);
        }
    }

    /**
     * サムネイルのファイルIDを取得します。
     *
     * @param fileId ファイルID
     * @return サムネイルのファイルID
     */
    public String getThumbnailFileId(String fileId) {
        String thumbnailFileId = null;
        if (StringUtil.isContainSlash(fileId)) {
            // Path IDs get a thumbnail ID only when they end in ".img"; for example, "a/b.img"
            // gives "a/b.img.thumbnail". A single local ID without a comma yields null.
            if (fileId.endsWith(".img")) {
                thumbnailFileId = fileId.concat(".thumbnail");
            }
        } else if (isCloudFileId(fileId)) {
            thumbnailFileId = fileId + ".thumbnail";
        } else if (isSmartDBLocalFileId(fileId)) {
            String[] s = fileId.split(",");
            if (s.length == 2) {
                // For a local "main,thumbnail" pair the thumbnail ID is the second part.
                thumbnailFileId = s[1];
            }
        }
        return thumbnailFileId;
    }

    /**
     * ファイルの最終更新日時を取得します。
     *
     * @param fileId ファイルID
     * @return ファイルの最終更新日時、ファイルが存在しない場合はnull
     */
    public Date getTimestamp(String fileId) {
        if (isCloudFileId(fileId)) {
            // Cloud files have no timestamp here; null is returned without contacting storage.
            return null;
        }
        try {
            File file = getRepositoryFile(fileId);
            if (file == null || !file.exists()) {
                return null;
            }
            return new Date(file.lastModified());
        } catch (IOException e) {
            log.warn("Failed to get file: " + fileId, e);
            return null;
        }
    }

    /**
     * ファイルサイズを取得します。
     *
     * @param fileId ファイルID
     * @return ファイルサイズ、バイト
     */
    public long getFileSize(String fileId) {
        try {
            if (isCloudFileId(fileId)) {
                String[] arr = StringUtils.split(fileId, '.');
                // The size is read from the ID itself, for example "<hash>.2048" gives 2048, with
                // no storage access.
                return Long.parseLong(arr[1]);
            }
            Path path = getRepositoryPath(fileId);
            // A null path, a directory or a missing file all report size 0.
            if (path == null || !java.nio.file.Files.isRegularFile(path)) {
                return 0;
            }
            return path.toFile().length();
        } catch (IOException e) {
            log.warn("Failed to get file: " + fileId, e);
            return 0;
        }
    }
}
