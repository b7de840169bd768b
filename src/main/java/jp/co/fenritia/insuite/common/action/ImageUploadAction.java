/*
 * Handles one image slot per target: it downloads the stored image, its thumbnail or a form design
 * history file, and uploads or replaces the image. Two UploadUtils are used: a working one keyed
 * by target and a formal one keyed by FORMAL_IMAGE plus target. On GET, a working slot without its
 * update flag is seeded from the formal slot's first file or emptied. On POST with action add or
 * commit, the upload goes into the working slot and a 160x160 thumbnail is made from it; commit
 * also sets the update flag. Each stored file can have ".img", ".rsz" and ".thumb" files beside it
 * under the same base path. clearTemporaryFiles deletes these, and the download path chooses among
 * them.
 */
package jp.co.fenritia.insuite.common.action;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.common.downloader.TargetFile;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.form.ImageUploadForm;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.common.uploader.InvalidFileException;
import jp.co.fenritia.insuite.common.uploader.TemporaryFile;
import jp.co.fenritia.insuite.common.uploader.UploadUtils;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.utils.FileUtil;
import jp.co.fenritia.insuite.system.utils.ResizeImage;
import jp.co.fenritia.insuite.system.velocity.HibikiActionMessage;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.upload.FormFile;

/**
 * 画像アップロード/削除に関する処理を実行します。
 */
public class ImageUploadAction extends Action {

    /** サムネイルファイルの幅 */
    private static final int THUMBNAIL_WIDTH = 160;

    /** サムネイルファイルの高さ */
    private static final int THUMBNAIL_HEIGHT = 160;

    private static Log log = LogFactory.getLog(ImageUploadAction.class);

    /**
     * This is read once per action instance, when the instance is created, and is used only by
     * getMaxSize.
     */
    private final Configuration defaultConfig = Application.getHibikiApplication()
            .getSystemDefault();

    /** 使用許可を持つ画像の最大容量を示すコンフィギュレーション名。 */
    private static final String CONF_MAX_IMAGE_SIZE = "system.image-upload.max-size";

    /** 使用許可を持つ画像の最大容量をlongで指定します。 */
    private static Long maxSize = null;

    /** 最大容量のデフォルト値(5MB)です。 */
    private static long DEFAULT_MAX_SIZE = 5 * 1024 * 1024;

    /** 正式保存画像のターゲット名に付ける接頭辞 */
    public static String FORMAL_IMAGE =  "formal_";

    /** ファイル種別を示す列挙型です。 */
    private enum FuncType {
        /** 画像データを示します。 */
        img,
        /** サムネイル画像を示します。 */
        thumb,
        /** ダイアグラム履歴を示します。 */
        formDesginHistory,
    }

    /**
     * 使用許可を持つ画像の最大容量をlongで取得します。
     * 
     * @return 最大容量(Byte)。<br>
     *         コンフィギュレーション不備により取得に失敗した場合は<br>
     *         {@link ImageUploadAction#DEFAULT_MAX_SIZE}を返却します。
     */
    private synchronized long getMaxSize() {
        // The limit is read from configuration on the first call and cached in the static field,
        // so later changes to the setting are not seen. synchronized keeps two concurrent first
        // calls from both reading it.
        if (maxSize == null) {
            try {
                maxSize = defaultConfig.getLong(CONF_MAX_IMAGE_SIZE, new Long(DEFAULT_MAX_SIZE));
            } catch (Exception e) {
                log.error("failed to get " + CONF_MAX_IMAGE_SIZE, e);
                // The fallback is 5 * 1024 * 1024 = 5242880 bytes, used when reading the setting
                // throws.
                maxSize = DEFAULT_MAX_SIZE;
            }
        }
        return maxSize;
    }

    /**
     * UploadUtilsを生成します。<br>
     * 独自のロジックが必要な場合はオーバーライドすること。
     * 
     * @param session セッション
     * @param target 添付先レコードのIDです。
     * @return UploadUtils
     */
    protected UploadUtils getUploadUtils(Session session, String target) {
        // Only the working slot is built here; the formal slot in execute is always a plain
        // UploadUtils.
        return new UploadUtils(session, target);
    }

    /**
     * 画像アップロード/削除に関する処理を実行します。
     * 
     * @param mapping マッピング
     * @param _actionForm フォーム
     * @param request リクエスト
     * @param response レスポンス
     * @return フォワード先
     * @throws Exception 例外
     */
    public ActionForward execute(ActionMapping mapping, ActionForm _actionForm,
            HttpServletRequest request, HttpServletResponse response) throws Exception {
        Session session = SessionValidator.verifySession(request);

        if (session == null) {
            return mapping.findForward(SessionValidator.startLiaison(request));
        }

        // メッセージ格納変数
        ActionMessages messages = new ActionMessages();

        //========== フォーム取得 ==========
        ImageUploadForm actionForm = (ImageUploadForm) _actionForm;
        request.setAttribute("actionForm", actionForm);

        //========== パラメータ取得 ==========
        String target = actionForm.getTarget();
        String func = actionForm.getFunc();

        // A blank target stops every func, including downloads, with a file-not-found error.
        if (StringUtils.isBlank(target)) {
            log.info("Target file is null.");
            throw new ActionErrorException("Error.message.fileNotFound", "BRD");
        }

        // The download funcs return before any slot is modified. The request value
        // "formDesignHistory" maps to the enum constant spelled formDesginHistory.
        if (func != null && "img".equals(func)) {
            return sendImage(mapping, actionForm, request, response, FuncType.img);
        }

        if (func != null && "thumb".equals(func)) {
            return sendImage(mapping, actionForm, request, response, FuncType.thumb);
        }
        if (func != null && "formDesignHistory".equals(func)) {
            return sendImage(mapping, actionForm, request, response, FuncType.formDesginHistory);
        }
        // 作業用と正式保存用のUploadUtilsを生成
        UploadUtils uploadUtils = getUploadUtils(session, target);
        // The formal slot's key is the working key with "formal_" in front, so target "42" pairs
        // with "formal_42".
        UploadUtils uploadUtilsFormal = new UploadUtils(session,  FORMAL_IMAGE + target);

        if ("GET".equalsIgnoreCase(request.getMethod())) { // initializing
            // The working slot is reset only when its update flag is not set. After a flagged add
            // or commit, a page reload keeps the edited image instead of going back to the formal
            // one.
            if (!uploadUtils.getUpdateFlag()) {
                // Copying the formal file goes through putTemporaryFile, which also makes the
                // thumbnail and sets the update flag on the working slot.
                List<TemporaryFile> tmpFiles = uploadUtilsFormal.getTemporaryFiles(false, true);
                if (tmpFiles != null && tmpFiles.size() > 0) {
                    TemporaryFile tmpFile = tmpFiles.get(0);
                    putTemporaryFile(new File(tmpFile.getAbsoluteFilename()), tmpFile
                            .getClientFilename(), uploadUtils);
                } else {
                    clearTemporaryFiles(uploadUtils);
                }

            }
        } else if ("POST".equalsIgnoreCase(request.getMethod())) { // attempting

            // Methods other than GET and POST skip straight to rendering the form with whatever
            // the working slot holds.
            String action = actionForm.getAction().toLowerCase();

            if ("add".equals(action) || "commit".equals(action)) {
                try {
                    FormFile formFile = actionForm.getUploadFile();

                    // ファイルが選択されていない場合は、元のファイルは削除しない。
                    if (formFile != null && formFile.getFileName() != null
                            && formFile.getFileName().length() > 0) {
                        // The old files are cleared only when a new file with a non-empty name was
                        // chosen. Submitting with no file keeps the current image and still runs
                        // the thumbnail step and, for commit, the flag.
                        clearTemporaryFiles(uploadUtils);
                    }

                    // テンポラリファイルに保存
                    uploadUtils.saveToTemporaryFile(session, actionForm, getMaxSize());

                    // Any failure here, including the IllegalArgumentException for an unknown
                    // extension, is caught by this inner handler and reported as an unsupported
                    // format. The thumbnail helper has already cleared the working slot before
                    // rethrowing.
                    try {
                        // サムネイル作成に失敗した場合はエラーメッセージを表示する。
                        makeThumbnailImage(uploadUtils, false);

                        // 登録完了時、UploadUtilsにフラグをセットする。
                        if ("commit".equals(action)) {
                            // The flag is set only after the thumbnail succeeds, so a failed image
                            // never marks the slot as updated.
                            uploadUtils.setUpdateFlag();
                            return mapping.findForward("commit");
                        }
                    } catch (Exception e) {
                        log.error("Unsupported image format. " + e.getMessage());
                        messages.add("error",
                                new ActionMessage("ImageUpload.message.unsupportedImageFormat"));
                    }
                } catch (InvalidFileException e) {
                    // These outer handlers cover failures from saveToTemporaryFile. The
                    // IllegalArgumentException branch is reached only from there, because the
                    // inner handler catches thumbnail errors first.
                    messages.add("error", new ActionMessage(e.getResourceName()));
                } catch (ActionErrorException e) {
                    messages.add("error", new HibikiActionMessage(e));
                } catch (IllegalArgumentException e) {
                    messages.add("error", new ActionMessage("ImageUpload.message.invalidFile"));
                }
            }
        }

        // Only the first working file is exposed to the form page as "tmpImage"; the page requests
        // the thumbnail itself.
        List<TemporaryFile> tmpFiles = uploadUtils.getTemporaryFiles(false, true);

        if (tmpFiles != null && tmpFiles.size() > 0) {
            TemporaryFile tmpFile = tmpFiles.get(0);
            request.setAttribute("tmpImage", tmpFile);
            // サムネイルの呼び出しは出力画面に任せることとする。
        }

        saveMessages(request, messages);
        return mapping.findForward("uploadForm");
    }

    /**
     * テンポラリとして画像を保存します。<br>
     * テンポラリ保存後サムネイルの作成を行います。
     * 
     * @param ins 画像のInputStream
     * @param fileId ファイルIDです。ユニークなファイルの識別IDとして使用します。
     * @param clientFilename 画像のファイル名
     * @param fileLength 画像のファイルサイズ
     * @param uploadUtils アップロードしたい画像の親データを制御するクラスです。
     * @throws Exception 例外
     */
    public static void putTemporaryFile(InputStream ins, String fileId, String clientFilename,
            long fileLength, UploadUtils uploadUtils) throws Exception {
        putTemporaryFile(ins, fileId, null, clientFilename, fileLength, uploadUtils);
    }

    /**
     * テンポラリとして画像を保存します。<br>
     * テンポラリ保存後サムネイルの作成を行います。
     * 
     * @param file 画像
     * @param clientFilename 画像のファイル名
     * @param uploadUtils アップロードしたい画像の親データを制御するクラスです。
     * @throws Exception 例外
     */
    public static void putTemporaryFile(File file, String clientFilename, UploadUtils uploadUtils)
            throws Exception {
        putTemporaryFile(file, null, clientFilename, uploadUtils);
    }

    /**
     * テンポラリとして画像を保存します。<br>
     * テンポラリ保存後サムネイルの作成を行います。
     * 
     * @param datFile 元画像
     * @param rszFile リサイズ後画像
     * @param clientFilename 画像のファイル名
     * @param uploadUtils アップロードしたい画像の親データを制御するクラスです。
     * @throws Exception 例外
     */
    public static void putTemporaryFile(File datFile, File rszFile, String clientFilename,
            UploadUtils uploadUtils) throws Exception {
        // The original is stored without a suffix argument and the resized copy with ".rsz", so
        // later lookups find it at the base path plus ".rsz". A missing resized file is skipped
        // without error.
        uploadUtils.putTemporaryFile(datFile, clientFilename, false, null);
        if (rszFile != null && rszFile.exists()) {
            uploadUtils.putTemporaryFile(rszFile, clientFilename, false, ".rsz");
        }
        // If the thumbnail fails, the working slot is cleared and the exception propagates, so
        // setUpdateFlag is never reached.
        makeThumbnailImage(uploadUtils, false);
        // 登録完了時、UploadUtilsにフラグをセットする。
        uploadUtils.setUpdateFlag();
    }

    /**
     * テンポラリとして画像を保存します。<br>
     * テンポラリ保存後サムネイルの作成を行います。
     * 
     * @param ins 元画像のInputStream
     * @param fileId ファイルIDです。ユニークなファイルの識別IDとして使用します。
     * @param rszFile リサイズ後画像
     * @param clientFilename 画像のファイル名
     * @param fileLength ファイルのサイズ
     * @param uploadUtils アップロードしたい画像の親データを制御するクラスです。
     * @throws Exception 例外
     */
    public static void putTemporaryFile(InputStream ins, String fileId, File rszFile,
            String clientFilename, long fileLength, UploadUtils uploadUtils) throws Exception {
        // Same order as the File variant: original, optional ".rsz" copy, thumbnail, then the
        // update flag.
        uploadUtils.putTemporaryFile(ins, fileId, clientFilename, fileLength, false, null);
        if (rszFile != null && rszFile.exists()) {
            uploadUtils.putTemporaryFile(rszFile, clientFilename, false, ".rsz");
        }
        makeThumbnailImage(uploadUtils, false);
        // 登録完了時、UploadUtilsにフラグをセットする。
        uploadUtils.setUpdateFlag();
    }

    /**
     * テンポラリファイルを削除します。
     * 
     * @param uploadUtils アップロードしたい画像の親データを制御するクラスです。
     * @throws IOException 例外
     */
    public static void clearTemporaryFiles(UploadUtils uploadUtils) throws IOException {
        // For base path "/tmp/a" this deletes "/tmp/a.img", "/tmp/a.rsz" and "/tmp/a.thumb" if
        // they are present, then leaves removal of the base entries to
        // uploadUtils.clearTemporaryFiles.
        for (TemporaryFile tmpFile : uploadUtils.getTemporaryFiles(true, true)) {
            String datFilename = tmpFile.getAbsoluteFilename();
            String imgFilename = datFilename + ".img";
            String rszFilename = datFilename + ".rsz";
            String thumbFilename = datFilename + ".thumb";
            File imgFile = new File(imgFilename);
            File rszFile = new File(rszFilename);
            File thumbFile = new File(thumbFilename);
            if (imgFile.exists()) {
                imgFile.delete();
            }
            if (rszFile.exists()) {
                rszFile.delete();
            }
            if (thumbFile.exists()) {
                thumbFile.delete();
            }
            if (log.isTraceEnabled()) {
                log.trace("Delete temporary file: " + tmpFile.getFilename());
            }
        }
        uploadUtils.clearTemporaryFiles();
    }

    /**
     * サムネイル画像を作成します。<br>
     * サムネイルの作成に失敗すると、先の処理でアップロードした添付ファイルを<br>
     * 解放します。
     * 
     * @param uploadUtils アップロードしたい画像の親データを制御するクラスです。
     * @param forEdit 編集用(PNG)として作成するか
     * @throws Exception 例外
     */
    private static void makeThumbnailImage(UploadUtils uploadUtils, boolean forEdit)
            throws Exception {

        // Only the first temporary file gets a thumbnail; with no files this does nothing.
        List<TemporaryFile> tmpFiles = uploadUtils.getTemporaryFiles(false, true);
        if (tmpFiles != null && tmpFiles.size() > 0) {
            TemporaryFile tmpFile = tmpFiles.get(0);

            try {
                makeThumbnailImage(tmpFile, forEdit);
            } catch (Exception e) {
                // Only the UploadUtils entries are cleared on failure; any ".rsz" or ".thumb"
                // files already on disk are not deleted here.
                uploadUtils.clearTemporaryFiles();
                throw e;
            }
        }
    }

    /**
     * ファイル名からサムネイル画像を作成します。
     * 
     * @param tmpFile テンポラリファイル
     * @param forEdit 編集用(PNG)として作成するか
     * @throws IOException 例外
     */
    private static void makeThumbnailImage(TemporaryFile tmpFile, boolean forEdit)
            throws IOException {
        String filename = tmpFile.getClientFilename();

        String ext = null;

        if (forEdit) {
            ext = "png";
        } else {
            // The extension is the text after the last period. "photo.JPG" gives "JPG", while
            // "photo." or "photo" gives null, which fails the type check below unless forEdit
            // forces "png".
            int lastPeriod = filename.lastIndexOf("."); // "."は正規表現ではない
            if (lastPeriod != -1 && lastPeriod < filename.length() - 1) {
                ext = filename.substring(lastPeriod + 1);
            }
        }

        String type = ResizeImage.getType(ext);
        if (type == null) {
            throw new IllegalArgumentException("Unsupported image file type");
        }
        // The source is chosen as ".rsz", then ".img", then the base file. A ".rsz" source is read
        // as PNG whatever the client extension was.
        String absPath = getExistingImageFileAbsolutePath(tmpFile);
        if (absPath != null) {
            if (absPath.endsWith(".rsz")) {
                // リサイズされたファイルはPNGとして扱う
                type = "png";
            }
            // リサイズ画像があればそれを元にサムネイルを作成する。
            ResizeImage.resize(absPath, type, tmpFile.getAbsoluteFilename() + ".thumb",
                    THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT, true);
        }
    }

    /**
     * 既にリサイズされている場合はリサイズファイルの、されていない場合、リサイズ前の元画像の存在パスを取得します。
     * 
     * @param tmpFile テンポラリファイル
     * @return 絶対パス
     */
    private static String getExistingImageFileAbsolutePath(TemporaryFile tmpFile) {
        String absPath = tmpFile.getAbsoluteFilename();

        File rszFile = new File(absPath + ".rsz");
        if (rszFile.exists()) {
            return rszFile.getAbsolutePath();
        }

        File imgFile = new File(absPath + ".img");
        if (imgFile.exists()) {
            return imgFile.getAbsolutePath();
        }
        return absPath;
    }

    /**
     * 画像データまたはサムネイルをダウンロードします。
     * 
     * @param mapping マッピング
     * @param actionForm フォーム
     * @param request リクエスト
     * @param response レスポンス
     * @param funcType ファイル種別
     * @return 実行結果
     * @throws IOException 例外
     */
    private ActionForward sendImage(ActionMapping mapping, ImageUploadForm actionForm,
            HttpServletRequest request, HttpServletResponse response, FuncType funcType)
            throws IOException {
        Session session = SessionValidator.getRequestSession();
        String fname = "";
        // The formal flag chooses which slot to read, using the same "formal_" prefix as execute.
        if (actionForm.isFormal()) {
            fname = FORMAL_IMAGE +  actionForm.getTarget();
        } else {
            fname = actionForm.getTarget();
        }

        UploadUtils uploadUtils = new UploadUtils(session, fname);
        List<TemporaryFile> tmpFiles = null;
        // History files are listed by the "ext" request parameter; img and thumb use the slot's
        // regular file list.
        if (funcType.equals(FuncType.formDesginHistory)) {
            tmpFiles = uploadUtils.getTemporaryFormDesginHistoryFiles(request.getParameter("ext"));
        } else {
            tmpFiles = uploadUtils.getTemporaryFiles(false, true);
        }
        if (tmpFiles != null && tmpFiles.size() > 0) {
            TemporaryFile tmpFile = tmpFiles.get(0);
            TargetFile targetFile = new TargetFile();
            File absFile = null;
            boolean forcePNG = false;
            if (funcType.equals(FuncType.thumb)) {
                // A thumbnail is always served under the client name plus ".png": "photo.jpg" is
                // offered as "photo.jpg.png".
                absFile = FileUtil.getSafeFile(tmpFile.getAbsoluteFilename() + ".thumb");
                forcePNG = true;
            } else {
                // img prefers the resized copy, which is PNG, and otherwise serves the base file
                // under its client name; the ".img" file is not used here.
                absFile = FileUtil.getSafeFile(tmpFile.getAbsoluteFilename() + ".rsz");
                if (!absFile.exists()) {
                    absFile = new File(tmpFile.getAbsoluteFilename());
                } else {
                    forcePNG = true;
                }
            }

            targetFile.setRepositoryFileId(absFile.getAbsolutePath());

            if (forcePNG) {
                targetFile.setOriginalFilename(tmpFile.getClientFilename() + ".png");
            } else {
                targetFile.setOriginalFilename(tmpFile.getClientFilename());
            }
            request.setAttribute("targetFile", targetFile);
            request.setAttribute("isOctetStream", false);
            return mapping.findForward("download");
        }
        // With no stored file, the "error" forward is returned.
        return mapping.findForward("error");
    }
}
