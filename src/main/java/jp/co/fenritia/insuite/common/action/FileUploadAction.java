/*
 * Runs a multi-step upload screen for one named target, keeping files in a temporary area for the
 * session until a commit. After the session and target are checked, an UploadUtils built for that
 * target carries the state. A GET opens the target; POST actions add, commit or remove temporary
 * files; "dl" sends one temporary file through the download forward. Every path that neither
 * commits nor downloads ends by listing the current temporary files and showing the upload form
 * again with any error messages.
 */
package jp.co.fenritia.insuite.common.action;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.fenritia.insuite.common.downloader.TargetFile;
import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.common.form.FileUploadForm;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.common.uploader.InvalidFileException;
import jp.co.fenritia.insuite.common.uploader.TemporaryFile;
import jp.co.fenritia.insuite.common.uploader.UploadUtils;
import jp.co.fenritia.insuite.system.velocity.HibikiActionMessage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * ファイルのアップロードを行います。
 * アップロードされたファイルは一時ファイルに保存され、action パラメータに commit を指定する事で確定されます。
 * 
 * 
 */
public class FileUploadAction extends Action {

    private static Log log = LogFactory.getLog(FileUploadAction.class);

    /**
     * 一時ファイルをダウンロードします。
     * 
     * @param mapping  マッピング
     * @param actionForm ファイルアップロード.フォーム
     * @param request  リクエスト
     * @param response レスポンス
     * @param uploadUtils アップロード.ユーティリティ
     * @return ActionForward マッピングでダウンロードへ転送
     */
    private ActionForward downloadTemporaryFile(ActionMapping mapping, FileUploadForm actionForm, 
            HttpServletRequest request, HttpServletResponse response, UploadUtils uploadUtils) {
        // The param must be a numeric temporary file id; a non-numeric value makes parseInt throw
        // NumberFormatException.
        int fileId = Integer.parseInt(actionForm.getParam());
        TemporaryFile tmpFile = uploadUtils.getTemporaryFile(fileId);
        if (tmpFile == null) {
            log.error("Failed to fetch temporary file: tmpId=" + String.valueOf(fileId));
            return mapping.findForward("error");
        } else {
            // The file reaches the download forward through the targetFile request attribute, with
            // isOctetStream set to true beside it.
            TargetFile targetFile = new TargetFile();
            targetFile.setRepositoryFileId(tmpFile.getFilenameFromSessionDirectoryOrRepository());
            targetFile.setOriginalFilename(tmpFile.getClientFilename());
            request.setAttribute("targetFile", targetFile);
            request.setAttribute("isOctetStream", Boolean.TRUE);
            return mapping.findForward("download");
        }
    }

    /**
     * Factory hook, so a subclass can supply its own UploadUtils for the same session and target.
     */
    protected UploadUtils getUploadUtils(Session session, String target) {
        return new UploadUtils(session, target);
    }

    /*
     * ファイル・アップロードのメイン記述
     */
    public ActionForward execute(ActionMapping mapping, ActionForm aform, HttpServletRequest request, 
            HttpServletResponse response) throws Exception {
        Session session = SessionValidator.verifySession(request);
        // An unverified session goes to the liaison start forward instead of the upload form.
        if (session == null) {
            return mapping.findForward(SessionValidator.startLiaison(request));
        }
        ActionMessages messages = new ActionMessages();
        FileUploadForm actionForm = (FileUploadForm) aform;
        request.setAttribute("actionForm", actionForm);
        // Without a target the upload has no scope, so the request ends at the error forward.
        if (actionForm.getTarget() == null) {
            log.fatal("No target name for FileUploadAction.");
            return mapping.findForward("error");
        }
        UploadUtils uploadUtils = getUploadUtils(session, actionForm.getTarget());
        // A missing action defaults to "form", which matches no POST branch and just shows the
        // form.
        String action = (actionForm.getAction() != null) ? actionForm.getAction() : "form";
        // Extensions are set before any save, so add and commit are both checked against them.
        uploadUtils.setAcceptableExtensions(actionForm.getAcceptableExtensions());
        // dl is handled before the method test, so it works for both GET and POST.
        if ("dl".equals(action)) {
            // Temporary file download
            return downloadTemporaryFile(mapping, actionForm, request, response, uploadUtils);
        }
        if ("GET".equalsIgnoreCase(request.getMethod())) {
            // Only GET calls open; the POST branches below do not.
            uploadUtils.open(); // Open target for modifying
        } else if ("POST".equalsIgnoreCase(request.getMethod())) {
            if (action.equals("add")) {
                try {
                    uploadUtils.saveToTemporaryFile(session, actionForm);
                } catch (InvalidFileException e) {
                    messages.add("error", new ActionMessage(e.getResourceName()));
                } catch (IOException e) {
                    messages.add("error", new ActionMessage("FileUpload.message.invalidFile"));
                } catch (ActionErrorException e) {
                    messages.add("error", new HibikiActionMessage(e));
                }
            } else if (action.equals("commit")) {
                try {
                    // A commit first saves any file sent with it, so a file chosen and committed
                    // in one submit is kept.
                    uploadUtils.saveToTemporaryFile(session, actionForm);
                    // Commit changes
                    boolean realUpdated = uploadUtils.close();
                    uploadUtils.setUpdateFlag();
                    uploadUtils.setDirtyFlag(realUpdated);
                    // A successful commit leaves through the commit forward and skips the form
                    // display below.
                    return mapping.findForward("commit");
                } catch (InvalidFileException e) {
                    messages.add("error", new ActionMessage(e.getResourceName()));
                } catch (IllegalArgumentException e) {
                    messages.add("error", new ActionMessage("FileUpload.message.invalidFile"));
                } catch (IOException e) {
                    messages.add("error", new ActionMessage("FileUpload.message.invalidFile"));
                } catch (ActionErrorException e) {
                    messages.add("error", new HibikiActionMessage(e));
                }
            } else if (action.equals("remove")) {
                // Remove adds no message whatever its outcome.
                uploadUtils.markAsRemoved(actionForm);
            }
        }
        List<TemporaryFile> tmpFiles = uploadUtils.getTemporaryFiles(false, false);
        request.setAttribute("tmpFiles", tmpFiles);
        // Messages are saved even when empty, so the form always gets a message list.
        saveMessages(request, messages);
        return mapping.findForward("upload_form");
    }
}
