/*
 * Helpers for the mail implementation. They build a MIME body from text and attachments, and they
 * render Velocity templates from strings or from locale-specific template files, with a raw-file
 * fallback. Other helpers read recipient and attachment limits from the system defaults and
 * validate custom recipient addresses against the allow/deny rules. Several helpers log failures
 * through MailImpl's logger and return a fallback value instead of throwing. InputStreamDataSource
 * copies attachment data into memory, so the source stream can be closed before the message is
 * written.
 */
package jp.co.fenritia.insuite.system.mail.impl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.downloader.ContentType;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.HibikiVelocityEngine;
import jp.co.fenritia.insuite.system.file.FileDAO;
import jp.co.fenritia.insuite.system.mail.Mail;
import jp.co.fenritia.insuite.system.message.impl.MessageType;
import jp.co.fenritia.insuite.system.utils.FileUtil;

import org.apache.commons.io.FileUtils;
import org.apache.commons.validator.GenericValidator;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;

/**
 *
 * メール機能に関するユーティリティクラス。
 *
 */
public class MailUtil {

	/**
	 * デフォルト設定のsystem.mail.localize-encoding-for-filenameを取得し、添付ファイル名のエンコーディングを決める。
	 *
	 * @return trueの場合、メール本文と同じエンコーディングを使用する。
	 * falseの場合（取得に失敗した場合も含む）、UTF-8を使用する。
	 */
	private static boolean isLocalizeEncodingForFilename() {
		// Any failure reading the setting leaves the built-in false, so filenames fall back to
		// UTF-8.
		boolean localizedEncodingForFilename = false; // hardcoded default
		try {
			localizedEncodingForFilename =
				Application.getHibikiApplication().getSystemDefault().getBoolean("system.mail.localize-encoding-for-filename", Boolean.valueOf(false));
		} catch (Exception e) {
			MailImpl.log.warn("Error read default.xml on system.mail.localize-encoding-for-filename, just use default value: \"" + localizedEncodingForFilename + "\"", e);
		}
		return localizedEncodingForFilename;
	}

	/**
	 * テキストファイルと添付ファイルからなるメールのボディパートを生成する。 添付ファイルは設定されたファイルを順次設定する。
	 *
	 * @param content メールのテキストコンテンツ（テキスト形式）
	 * @param encoding テキストのエンコーディング
	 * @param fileAttachment 添付ファイルの保存先とファイル名
	 *
	 * @return メールのテキストと添付ファイルからなるMultipart
	 */
	public static Multipart createMultiPartContent(String content, String encoding, Mail.FileAttachment... fileAttachment) throws MessagingException, IOException {

		// The text part comes first, and each attachment then becomes its own part in array order;
		// null or empty attachments give a text-only multipart.
		Multipart mp = new MimeMultipart();

		MimeBodyPart contentPart = new MimeBodyPart();
		contentPart.setText(content, encoding);
		mp.addBodyPart(contentPart);

		if (fileAttachment != null && fileAttachment.length > 0) {
			for (Mail.FileAttachment a : fileAttachment) {
				MimeBodyPart filePart = new MimeBodyPart();
				String filename = a.getFilename();

				//設定(system.mail.localize-encoding-for-filename)によって、ファイル名の文字コードを変えている
				String mimeFilename;

				// The setting is re-read for each attachment; "B" selects base64 encoded-word
				// form, so non-ASCII names survive in headers.
				if (isLocalizeEncodingForFilename()) {
					mimeFilename = MimeUtility.encodeText(filename, encoding, "B");
				} else {
					mimeFilename = MimeUtility.encodeText(filename, "UTF-8", "B");
				}

				filePart.setFileName(mimeFilename);
				// The content type is looked up from the extension of the original filename, and
				// the encoded name is appended as the name parameter.
				String contentType = ContentType.getContentType(FileUtil.getExtension(new File(filename)))
					+ "; name=\"" + mimeFilename + "\"";
				filePart.setHeader("Content-Type", contentType);

				// The stream is copied fully into memory before try-with-resources closes it. A
				// failure here is logged and not rethrown, so building the multipart continues.
				try (InputStream in = FileDAO.getInstance().openInputStream(a.getDataFile())) {
					filePart.setDataHandler(new DataHandler(new InputStreamDataSource(a.getFilename(), contentType, in)));
				} catch (Exception e) {
					MailImpl.log.error("Fail to add attchment into mail", e);
				}
				mp.addBodyPart(filePart);
			}
		}
		return mp;
	}

	/**
	 * 指定の変数値などが埋め込まれたテンプレートからメッセージ文字列を取得する。
	 *
	 * @param template テンプレートの文字列
	 * @param ctx テンプレートに適用するVelocityContext
	 * @return 変数値などが埋め込まれた文字列形式のメッセージ
	 */
	public static String getTemplatedMessageFromString(String template,	Map<String, Object> ctx) {
		try {
			// Fetches the application's engine and converts the map to a Velocity context; if that
			// fails, the unrendered template is returned.
			HibikiVelocityEngine velocityEngine = Application.getHibikiApplication().getVelocityEngine();
			return getTemplatedMessageFromString(
					template, velocityEngine, velocityEngine.getContext(ctx));
		} catch (Exception e) {
			MailImpl.log.error("failed to get templated message", e);
		}
		return template;
	}

	static String getTemplatedMessageFromString(String template,	HibikiVelocityEngine velocityEngine,
			VelocityContext ctx) {
		if (template == null) {
			return "";
		}
		try {
			// Initial buffer guess: 1000 chars for input under 250 chars, otherwise five times the
			// length, so 400 chars gives 2000. It only sizes the writer, and the output can grow
			// past it.
			StringWriter out = new StringWriter(template.length() < 250 ? 1000 : template.length() * 5);
			velocityEngine.evaluate(ctx, out, template);
			return out.toString();
		} catch (Exception e) {
			MailImpl.log.error("failed to get templated message", e);
		}
		// Reached only after an evaluation error, so the caller gets the template text unrendered.
		return template;
	}

	/**
	 * 指定の変数値などが埋め込まれたテンプレートからメッセージ(件名または本文) を取得する。
	 * 言語の優先順にテンプレートを検索し、全て失敗した場合はテンプレートファイルの内容をそのまま返す。
	 *
	 * @param messageResourceName テンプレートファイルのプレフィクス
	 * @param ctx テンプレートに適用するVelocityContext
	 * @param suffix ".subject"の場合は件名、それ以外は本文
	 * @param localeSearchPath 言語の優先順
	 * @return 差し替えた変数値が埋め込まれたメッセージ(件名または本文）
	 */
	static String getTemplatedMessage(String messageResourceName,
			HibikiVelocityEngine velocityEngine, VelocityContext ctx,
			String suffix, Locale... localeSearchPath) {

		// This label is used only in log text.
		final String content;
		if (".subject".equals(suffix)) {
			content = "subject";
		} else {
			content = "message";
		}

		// Locales are tried in order and the first successful render wins; each failure is logged
		// before the next locale is tried.
		for (Locale locale : localeSearchPath) {
			try{
				return getMessageResource(velocityEngine, messageResourceName, ctx, locale, suffix);

			}  catch(Exception e) {
				MailImpl.log.error(String.format("failed to get templated message %s for %s(%s)",
						content, messageResourceName, locale), e);

			}
		}

		// When every locale fails, the raw file is read for the first requested locale, or for the
		// system locale if none was given.
		Locale locale = Application.getHibikiApplication().getSystemLocale();
		if (localeSearchPath.length > 0) {
			locale = localeSearchPath[0];
		}

		return getRawMessage(messageResourceName, locale, suffix);
	}

	private static String getMessageResource(HibikiVelocityEngine velocityEngine, String messageResourceName,
			VelocityContext ctx, Locale locale, String suffix) throws Exception {
		// The template name is prefix, underscore, language and suffix, so notice, ja and .subject
		// give notice_ja.subject; country and variant are not used.
		String template = messageResourceName + "_" + locale.getLanguage() + suffix;
		return getMergeResult(velocityEngine, ctx, template);
	}

	private static String getMergeResult(HibikiVelocityEngine velocityEngine,
			VelocityContext ctx, String template) throws Exception {

		// Lookup and merge errors propagate, so getTemplatedMessage can try the next locale.
		Template t = velocityEngine.getMessageTemplate(MessageType.MAIL, template);
		StringWriter sw = new StringWriter(1000);
		t.merge(ctx, sw);
		return sw.toString();
	}

	private static String getRawMessage(String messageResourceName, Locale locale,
			String suffix) {
		final String content;
		if (".subject".equals(suffix)) {
			content = "subject";
		} else {
			content = "message";
		}
		String template = messageResourceName + "_" + locale.getLanguage() + suffix;
		// The raw fallback reads the file from the data directory as UTF-8 text, with no Velocity
		// processing.
		File tmpl = new File(Application.getHibikiApplication().getDataDirectory(), template);

		// A missing locale file is retried with the system locale's language.
		if (!tmpl.exists()) {
			//ここまで来たらもう、システムデフォルトで！
			template = messageResourceName + "_" + Application.getHibikiApplication().getSystemLocale().getLanguage() + suffix;
			tmpl = new File(Application.getHibikiApplication().getDataDirectory(), template);
		}

		if (!tmpl.exists()) {
			// When neither file exists, an explanatory string is returned as the message content
			// instead of throwing.
			return "File not found for mail " + content + " template : " + messageResourceName;
		}
		try {
			return FileUtils.readFileToString(tmpl, "UTF-8");
		} catch (IOException e) {
			MailImpl.log.error("failed to get raw mail " + content + " template: " + messageResourceName, e);
		}
		return "File not found for mail " + content + " template : " + messageResourceName;
	}

	/**
	 * 1通あたりの最大メール宛先数を取得する。
	 * メール宛先数を取得するには"system.mail.destination.max"のデフォルト値を取得する。
	 * 定義されていない場合はInteger.MAX_VALUEを返す。
	 */
	public static int getMaximimumRecipientCountSetting() {
		try {
			// Zero, negative, unset or unreadable settings all mean no limit, reported as
			// Integer.MAX_VALUE; errors are logged as warnings.
			int amount = Application.getHibikiApplication().getSystemDefault().getInt("system.mail.destination.max", 0);
			if (amount > 0) {
				return amount;
			}
		} catch (Exception e) {
			MailImpl.log.warn("failed to check/enfore maximum mail recipient settings", e);
		}
		return Integer.MAX_VALUE;
	}

	/**
	 * 1通あたり添付可能ファイルのファイル数の取得する。
	 * ファイル数を取得するには"system.mail.document.max"のデフォルト値を取得する。
	 * 0以下の場合はInteger.MAX_VALUEを返す。
	 */
	public static int getMaxDocuments() {
		// Zero or negative means no limit; unlike the recipient setting, errors here are not
		// caught.
		int amount = Application.getHibikiApplication().getSystemDefault().defaultInt("system.mail.document.max", 0);
		if (amount <= 0) {
			return Integer.MAX_VALUE;
		}
		return amount;
	}

	/**
	 * 送信先の件数を取得する
	 *
	 * @param sender
	 * @param sendMyself 自己送信設定。falseの場合送信者を送信先から除く
	 * @param recipients
	 * @param customRecipients
	 * @return 送信先件数
	 */
	public static int getRecipientCount(Account sender, boolean sendMyself, AccountList recipients, String[] customRecipients) {
		int count = 0;
		// Account recipients are expanded through getDirectorySubAccount before counting. The
		// sender's id is removed when sendMyself is false, which needs a non-null sender in that
		// case.
		if (recipients != null) {
			AccountList recepientsAccountList = recipients.getDirectorySubAccount(null);
			if (!sendMyself) {
				recepientsAccountList.removeId(sender.getId());
			}
			count += recepientsAccountList.size();
		}
		if (customRecipients != null) {
			// The mail manager must be a MailImpl to reach its allow/deny list. Custom addresses
			// count only if they validate, are not repeats and pass the rules; the collected
			// failures are discarded.
			MailImpl mail = (MailImpl)Application.getHibikiApplication().getMailManager();
			count += checkCustomRecipients(customRecipients, mail.getAllowDeny(), new ArrayList<String[]>()).size();
		}
		return count;
	}

	static List<InternetAddress> checkCustomRecipients(String[] customRecipients,
			AllowDenyList allowDeny, List<String[]> failedToSend) {
		// Each address is judged once, by its parsed form. Repeats are skipped without a failure
		// entry, denied addresses are recorded as {input, DENY}, and addresses that fail
		// validation are recorded as {input, exception text}.
		List<InternetAddress> result = new ArrayList<>(customRecipients != null ? customRecipients.length : 0);
		Set<String> duplicateCheck = new HashSet<>();

		if (customRecipients != null) {
			for (String r : customRecipients) {
				try {
					MailUtil.validateMailAddress(r);
					InternetAddress e = new InternetAddress(r);
					if (!duplicateCheck.contains(e.getAddress())) {
						duplicateCheck.add(e.getAddress());
						if (!allowDeny.isAllowed(e)) {
							failedToSend.add(new String[] {r, AllowDenyList.DENY});
						} else {
							result.add(e);
						}
					}
				} catch (Exception e) {
					MailImpl.log.info("failed to parse email address " + r + ": " + e.getMessage());
					failedToSend.add(new String[] {r, e.toString()});
				}
			}
		}
		return result;
	}

	/**
	 * メールアドレスの検証を行う。
	 */
	public static void validateMailAddress(String address) throws AddressException {
		// InternetAddressとGenericValidatorの両方で検証する。
		try {
			// An address must pass both the strict InternetAddress check and GenericValidator's
			// format check; either failure surfaces as AddressException.
			InternetAddress e = new InternetAddress(address);
			e.validate();
		} catch (AddressException e) {
			throw e;
		}

		// メールアドレスの形式をチェックする。
		if (!GenericValidator.isEmail(address)) {
			throw new AddressException("bad address format");
		}
	}

	/**
	 * Holds the whole stream in memory, so getInputStream can hand out a fresh stream over the
	 * bytes on each call and the attachment can be read more than once.
	 */
	private static class InputStreamDataSource implements DataSource {
		private String name;
		private String contentType;
		private ByteArrayOutputStream baos;

		InputStreamDataSource(String name, String contentType, InputStream inputStream) throws IOException {
			this.name = name;
			this.contentType = contentType;
			this.baos = new ByteArrayOutputStream();
			// Copies in 256-byte chunks until read returns -1; the caller's stream is not closed
			// here.
			byte[] buff = new byte[256];
			int read;
			while ((read = inputStream.read(buff)) != -1) {
				baos.write(buff, 0, read);
			}
		}

		/**
		 * This form leaves the name and the content type null.
		 */
		InputStreamDataSource(InputStream inputStream) throws IOException {
			this.baos = new ByteArrayOutputStream();
			byte[] buff = new byte[256];
			int read;
			while ((read = inputStream.read(buff)) != -1) {
				baos.write(buff, 0, read);
			}
		}

		@Override
		public String getContentType() {
			return contentType;
		}

		@Override
		public InputStream getInputStream() throws IOException {
			return new ByteArrayInputStream(baos.toByteArray());
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public OutputStream getOutputStream() throws IOException {
			// Attachments are only read, so writing is refused with an IOException.
			throw new IOException("Cannot write to this read-only resource");
		}
	}
}
