/*
 * Holds one check result, an ok flag and a message that PingAction prints on one line.
 */
package jp.co.fenritia.insuite.system.ping;

import org.apache.commons.lang.StringUtils;

public class Pong {

	private boolean okay;
	private String message;

	/**
	 * @param okay
	 */
	public Pong(final boolean okay) {
		this.okay = okay;
	}

	/**
     * @param okay チェック結果がOKの場合true
     * @param message レスポンスとして返すメッセージ(改行は空白に置き換える)
	 */
	public Pong(final boolean okay, final String message) {
		this.okay = okay;
		// Putting spaces in place of newlines keeps each result on a single output line; a null
		// message stays null.
		this.message = StringUtils.replaceChars(message, "\n", " ");
	}

	public boolean isOkay() {
		return this.okay;
	}

	public String getMessage() {
		return this.message;
	}
}
