/*
 * Scans an uploaded temporary file by running an external script with the file's absolute path. A
 * zero exit status means the file passes. A non-zero status, an I/O failure or an interrupt all
 * raise VirusException.
 */
package sample.customization;

import java.io.IOException;
import java.io.InputStream;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.plugin.lw.VirusBlocker;
import jp.co.fenritia.insuite.plugin.lw.VirusBlockerTarget;
import jp.co.fenritia.insuite.plugin.lw.VirusException;

public class VirusBlockerImpl implements VirusBlocker {
	//ワクチンコマンド、ファイル名を引数として渡す、成功ならOK
	private static final String cmdName = "/usr/local/bin/vcheck.sh";

	@Override
	public void checkFile(VirusBlockerTarget file,Account accessAccount) throws VirusException {
		//ファイル名はコマンドインジェクションが出ないようにすること
		String[] cmdarray = {cmdName,file.getAbsoluteTemporaryFilename()};
		try {
			// Error output is merged into standard output so that a single read loop drains both.
			Process vcheckProcess = new ProcessBuilder(cmdarray).redirectErrorStream(true).start();
			vcheckProcess.getOutputStream().close();
			vcheckProcess.getErrorStream().close();
			InputStream vcheckOutput = vcheckProcess.getInputStream();
			try {
				byte[] buf = new byte[4096];
				// Output is read to the end so the script cannot block on a full pipe before
				// waitFor returns.
				while (vcheckOutput.read(buf) != -1) {
					// the script's output is discarded
				}
			} finally {
				vcheckOutput.close();
			}
			if (vcheckProcess.waitFor() != 0) {
				throw new VirusException("virus detected");
			}
		} catch (IOException e) {
			throw new VirusException(e);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so that callers further up can still see the
			// interruption.
			Thread.currentThread().interrupt();
			throw new VirusException("virus check interrupted");
		}
	}
}
