/*
 * Struts action that sends a file prepared by an earlier action as the response body and writes no
 * page itself.
 */
package jp.co.fenritia.insuite.common.downloader;

import java.io.OutputStream;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Target of the global forward "download": streams the request attribute targetFile
 * ({@link TargetFile}) to the response, as a binary attachment when isOctetStream is true and
 * inline with its own content type otherwise.
 */
public class DownloadAction extends Action {

    @Override
    public ActionForward execute(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        TargetFile targetFile = (TargetFile) request.getAttribute("targetFile");
        if (targetFile == null) {
            // With no targetFile attribute the client gets 404 and nothing else is written.
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return null;
        }
        // Only a Boolean TRUE counts; an absent attribute or any other object means inline.
        boolean octetStream = Boolean.TRUE.equals(request.getAttribute("isOctetStream"));
        String contentType = octetStream ? null : targetFile.getContentType();
        response.setContentType(contentType != null ? contentType : "application/octet-stream");
        String filename = targetFile.getOriginalFilename();
        if (filename != null) {
            // Uses the RFC 5987 filename* form; URLEncoder turns spaces into "+", so "my file.pdf"
            // is sent as "my%20file.pdf".
            response.addHeader("Content-Disposition", String.format("%s; filename*=UTF-8''%s",
                    octetStream ? "attachment" : "inline",
                    URLEncoder.encode(filename, "UTF-8").replace("+", "%20")));
        }
        try {
            OutputStream out = response.getOutputStream();
            IOUtils.copy(targetFile.getInputStream(), out);
            out.flush();
        } finally {
            // Runs even when copying fails, so the file's stream is closed either way.
            targetFile.closeInputStreamQuietly();
        }
        // Returning null tells Struts the response is already complete, so it forwards nowhere.
        return null;
    }
}
