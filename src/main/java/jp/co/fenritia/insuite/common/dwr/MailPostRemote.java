/*
 * Copies the first file uploaded under the session's "mailpost" slot into the upload slot named by
 * target. It first removes the target's session attribute and clears its temporary files, and it
 * moves the update flag from the source slot to the target.
 */
package jp.co.fenritia.insuite.common.dwr;

import java.io.File;

import jp.co.fenritia.insuite.common.uploader.TemporaryFile;
import jp.co.fenritia.insuite.common.uploader.UploadUtils;
import jp.co.fenritia.insuite.system.utils.FileUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MailPostRemote extends HibikiDirectWebRemoting {
	private static Log log = LogFactory.getLog(MailPostRemote.class);

	public void copyPostedMail(String target) throws Exception {
		try {
			session.removeAttribute(target);
			UploadUtils uploadUtils = new UploadUtils(session, target);
			UploadUtils posted = new UploadUtils(session, "mailpost");
			uploadUtils.clearTemporaryFiles();
			TemporaryFile postedTempFile = posted.getTemporaryFile(0);
			File postedFile = FileUtil.getSafeFile(postedTempFile.getAbsoluteFilename());
			posted.unsetUpdateFlag();
			uploadUtils.setUpdateFlag();
			uploadUtils.putTemporaryFile(postedFile, postedTempFile.getClientFilename(), false);
		} catch (Exception e) {
			// Failures, such as an empty "mailpost" slot, are logged and never reach the DWR
			// caller.
			log.warn(e.getMessage(), e);
		}
	}
}
