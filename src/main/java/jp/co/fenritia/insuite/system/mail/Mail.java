/*
 * Defines the mail-sending contract: overloads of sendMessage that take a template name and a
 * context map and send to account lists, optional raw addresses, extra headers and attachments,
 * plus a block check for a single address. The context keys defined here let callers steer how a
 * message is built. FileAttachment pairs a stored data file with the name shown to recipients, and
 * it rejects paths the file store does not report as existing.
 */
package jp.co.fenritia.insuite.system.mail;

import java.util.Map;

import javax.mail.Header;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.system.HibikiVelocityContextHandler;
import jp.co.fenritia.insuite.system.file.FileDAO;

/**
 * メール実装対象.
 *
 */
public interface Mail {

	/**
	 * Context key passed to sendMessage to force the template locale.
	 */
	public static final String PARAM_FORCE_TEMPLATE_LOCALE = "forceTemplateLocale";

	/**
	 * Context key passed to sendMessage for the invalid recipient notification mail.
	 */
	public static final String PARAM_INVALID_RECIPIENT_NOTIFICATION_MAIL = "invalidRecipientNotificationMail";

	/**
	 * Context keys passed to sendMessage for a fixed subject and body.
	 */
	public static final String PARAM_FIXED_MAIL_SUBJECT = "noVelocity.fixedMailSubject";
	public static final String PARAM_FIXED_MAIL_BODY = "noVelocity.fixedMailBody";

	/**
	 * sendMyself decides whether the sender stays among the recipients; MailUtil.getRecipientCount
	 * removes the sender's id when it is false.
	 */
	public void sendMessage(String templateName, Map<String, Object> context, AccountList recipients, Account sender,
			boolean sendMyself) throws	MailException;

	public void sendMessage(String templateName, Map<String, Object> context, AccountList recipients,
			String[] customRecipients, Account sender, boolean sendMyself) throws	MailException;

	public void sendMessage(String templateName, Map<String, Object> context, AccountList recipients, Account sender,
			boolean sendMyself, Header[] headers)
			throws MailException;

	@Deprecated
	public void sendMessage(String templateName, Map<String, Object> context, AccountList recipients, Account sender,
			boolean sendMyself, HibikiVelocityContextHandler contextHandler) throws	MailException;

	@Deprecated
	public void sendMessage(String templateName, Map<String, Object> context, AccountList recipients, Account sender,
			boolean sendMyself, Header[] headers, HibikiVelocityContextHandler contextHandler)
			throws MailException;

	@Deprecated
	public void sendMessage(String templateName, Map<String, Object> context,
			FileAttachment[] attachments, AccountList recipients, Account sender, boolean sendMyself, Header[] headers,
			HibikiVelocityContextHandler contextHandler)
			throws MailException;

	/**
	 * Counterpart of the deprecated overload taking HibikiVelocityContextHandler; the handler's
	 * preMerge callback receives the Velocity context before the template is merged.
	 */
	public void sendMessage(String templateName, Map<String, Object> context,
			FileAttachment[] attachments, AccountList recipients, Account sender, boolean sendMyself, Header[] headers,
			MailVelocityContextHandler contextHandler)
			throws MailException;

	/**
	 * customRecipients are raw address strings; MailUtil.checkCustomRecipients shows how the
	 * utilities validate such strings, skip repeats and filter them through the allow/deny rules.
	 */
	public void sendMessage(String templateName, Map<String, Object> context,
			FileAttachment[] attachments, AccountList recipients, String[] customRecipients, Account sender,
			boolean sendMyself, Header[] headers,
			MailVelocityContextHandler contextHandler)
			throws MailException;

	/**
	 * Whether mail to the given address is blocked.
	 *
	 */
	boolean isBlocked(String address)
			throws MailException;

	/**
	 * Attachment File information.
	 *
	 */
	public static class FileAttachment {

		private String dataFile;
		/**
		 * Name given to the attachment in the message; MailUtil also derives the content type from
		 * its extension.
		 */
		private String filename;

		/**
		 * Both values go through the setters, so constructing with a data file that FileDAO does
		 * not report as existing throws IllegalArgumentException.
		 */
		public FileAttachment(String dataFile, String filename) {
			setDataFile(dataFile);
			setFilename(filename);
		}

		public String getDataFile() {
			return dataFile;
		}


		public void setDataFile(String dataFile) {
			if(!FileDAO.getInstance().exists(dataFile)) {
				throw new IllegalArgumentException("Not a file: " + dataFile);
			}
			this.dataFile = dataFile;
		}

		public String getFilename() {
			return filename;
		}

		public void setFilename(String filename) {
			this.filename = filename;
		}
	}

}
