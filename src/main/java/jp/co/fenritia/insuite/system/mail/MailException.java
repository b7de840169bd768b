/*
 * Checked exception declared by every sendMessage overload and isBlocked.
 */
package jp.co.fenritia.insuite.system.mail;

public class MailException extends Exception {

	private static final long serialVersionUID = 1L;

}
