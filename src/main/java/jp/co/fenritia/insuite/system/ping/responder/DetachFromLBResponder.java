/*
 * Takes the node out of the load balancer while a detach file exists. If the target is a File, the
 * detach file is looked for in that directory; any other target keeps the default path.
 */
package jp.co.fenritia.insuite.system.ping.responder;

import java.io.File;

import jp.co.fenritia.insuite.system.ping.PingResponder;
import jp.co.fenritia.insuite.system.ping.Pong;

/**
 * LB切り離し用ファイルの有無をチェックして返す
 */
public class DetachFromLBResponder extends PingResponder {

    private String checkFilename = "/etc/hibiki/detach-lb.dat";
    private static final String PONG_MSG = "Detach from LB";

    /**
     *
     * @param checkTarget 設定ディレクトリ(Fileの場合はその中のdetach-lb.datをチェックする)
     */
	public DetachFromLBResponder(final Object checkTarget) {
		super(checkTarget);
		// The instanceof test is false for null as well, so null targets keep the default path.
		if (checkTarget != null && checkTarget instanceof File) {
		    final File confDirectory = (File)checkTarget;
		    checkFilename = confDirectory.getAbsolutePath() + File.separator + "detach-lb.dat";
		}
	}

    /**
     * 切り離し用ファイルが存在したらNGを返してLBから下げる
     */
	@Override
	public Pong check() throws Exception {
		// Checked again on every call, so creating or deleting the file changes the result at
		// once.
		final File chkFile = new File(checkFilename);

		if (chkFile.exists()) {
			return new Pong(false, PONG_MSG);
		}
		return new Pong(true, PONG_MSG);
	}

}
