/*
 * Renders recipient-localized Chiwawa message text from Velocity templates and builds and enqueues
 * Chiwawa messages for account lists. Both enqueue paths filter the recipients the same way: skip
 * accounts with status 8 or 9, look up each account's external key in one batch through
 * getExternalKeyMap, and drop accounts whose key is blank. The results go onto
 * SimpleMessageQueue.instance, which does the sending. Link buttons built here all use the same
 * settings: in-app browser, sdb auth, shown in detail, openIn style.
 */
package jp.co.fenritia.insuite.system.message.impl.chiwawa;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.StringWriter;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.HibikiApplication;
import jp.co.fenritia.insuite.system.HibikiVelocityEngine;
import jp.co.fenritia.insuite.system.message.impl.MessageType;
import jp.co.fenritia.insuite.system.message.impl.SimpleMessageQueue;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.exception.MethodInvocationException;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;

public class ChiwawaMessageUtil {
	private static final Log log = LogFactory.getLog(ChiwawaMessageUtil.class);
	
	/**
	 * Tries the recipient's locale first and then the system locale, and merges the first template
	 * that loads. For example, prefix "notice", language "ja" and suffix "vm" give "notice_ja.vm".
	 * A failed load is logged and the next locale is tried. Null is returned only when both loads
	 * fail, so callers must handle a null text.
	 */
	public static String getMessageText(Account recipient, String templatePrefix, String templateSuffix, Map<String, Object> parameters) 
	throws ResourceNotFoundException, ParseErrorException, MethodInvocationException, Exception {
		HibikiApplication hibikiApp = Application.getHibikiApplication();
		HibikiVelocityEngine velocityEngine = hibikiApp.getVelocityEngine();
		
		// The context is built from the parameters before any template is looked up, so it is the
		// same whichever locale succeeds.
		VelocityContext context = velocityEngine.getContext(parameters);
		Template template = null;
		
		// 受信者の言語でメッセージを取得
		Locale[] locales = { recipient.getLocale(), hibikiApp.getSystemLocale() };
		for (Locale locale : locales) {
			String templateName = String.format("%s_%s.%s", templatePrefix, locale.getLanguage(), templateSuffix);
			try {
				template = velocityEngine.getMessageTemplate(MessageType.CHIWAWA, templateName);
				break;
			} catch (Exception e) {
				log.warn(String.format("Failed to get chiwawa message template for %s. Error : %s", templateName, e.getMessage()));
				continue;
			}
		}
		// Stays null only if every locale attempt threw.
		if (template == null) {
			log.error(String.format("Failed to get chiwawa message template for %s. Skip.", templatePrefix));
			return null;
		}
		StringWriter text = new StringWriter(1000);
		template.merge(context, text);
		return text.toString();
	}
	
	/**
	 * Sends one attachment carrying the title, text and a single link button. attachmentId is used
	 * both as the message event id and as the attachment id.
	 */
	public static void createSimpleMessageAndEnqueue(String attachmentId, AccountList recipients, String messageTitle , String messageText, String linkText, String linkUrl) {
		// Group is breakdown or not
		if (ChiwawaConfig.isBreakdownGroup()) {
			// Replaces the list with the result of getDirectorySubAccount(null) only when the
			// breakdown setting is on, so group accounts are otherwise kept as group targets.
			recipients = recipients.getDirectorySubAccount(null);
		}
		// Checks emptiness before the external-key lookup is made.
		if (recipients.isEmpty()) {
			log.info(String.format("No recipients. Skip."));
			return;
		}
		// Message
		ChiwawaMessage message = new ChiwawaMessage();
		message.setEventId(attachmentId);
		// 各アカウント情報とアカウント外部キーの取得
		Map<Integer, String> externalKeyMap = getExternalKeyMap(recipients);
		// Hash sets drop duplicate external keys, for example when two accounts resolve to the
		// same key.
		Set<String> users = Sets.newHashSet();
		Set<String> groups = Sets.newHashSet();
		for (Account account : recipients.getObjectList()) {
			if (!isValidAccount(account)) {
				continue;
			}
			String externalKey = StringUtils.trimToNull(externalKeyMap.get(account.getId()));
			if (externalKey == null) {
				log.warn("External key is not found for " + account.toString());
				continue;
			}
			// User or Group
			if (account.getType() == 1) {
				users.add(externalKey);
			} else {
				groups.add(externalKey);
			}
		}
		// Skip sending
		if (users.isEmpty() && groups.isEmpty()) {
			log.info(String.format("No recipients. Skip."));
			return;
		}
		// 送り先
		message.setUsers(users);
		message.setGroups(groups);
		// Attachment
		ChiwawaAttachment attachment = createAttachment(attachmentId, messageTitle, messageText, linkText, linkUrl);
		message.addAttachment(attachment);
		// 設定
		message.setToTaskList(false);
		
		SimpleMessageQueue.instance.enqueue(message);
	}
	
	private static ChiwawaAttachment createAttachment(String attachmentId, String messageTitle , String messageText, String linkText, String linkUrl) {
		ChiwawaAction action = new ChiwawaAction();
		action.setActionType(ChiwawaAction.ChiwawaActionType.inAppBrowser);
		action.setActionUrl(linkUrl);
		action.setAuthType(ChiwawaAction.ChiwawaAuthType.sdb);
		action.setButtonTitle(linkText);
		action.setDisplaysIn(ChiwawaAction.ChiwawaDisplaysIn.detail);
		action.setStyle(ChiwawaAction.ChiwawaStyle.openIn);
		
		ChiwawaAttachment attachment = new ChiwawaAttachment().setAttachmentId(attachmentId);
		attachment.setTitle(messageTitle);
		attachment.setText(messageText);
		attachment.addAction(action);
		return attachment;
	}
	
	/**
	 * Sets the same action fields as createAttachment, but the button title comes from the
	 * resource bundle in the recipient's locale, not from a caller string.
	 */
	public static ChiwawaAction createOpenUrlAction(Account recipient, String linkUrl, String linkTextKey, String linkTextBundle) {
		ChiwawaAction action = new ChiwawaAction();
		action.setActionType(ChiwawaAction.ChiwawaActionType.inAppBrowser);
		action.setActionUrl(linkUrl);
		action.setAuthType(ChiwawaAction.ChiwawaAuthType.sdb);
		HibikiMessageTool msgTool = new HibikiMessageTool();
		String linkText = msgTool.get(recipient.getLocale(), linkTextKey, linkTextBundle);
		action.setButtonTitle(linkText);
		action.setDisplaysIn(ChiwawaAction.ChiwawaDisplaysIn.detail);
		action.setStyle(ChiwawaAction.ChiwawaStyle.openIn);
		return action;
	}
	
	/**
	 * Status 8 and status 9 accounts are excluded from every recipient list built in this class.
	 */
	public static boolean isValidAccount(Account account) {
		return account.getStatus() != 9 && account.getStatus() != 8;
	}
	
	/**
	 * Unlike createSimpleMessageAndEnqueue, this always expands the recipients through
	 * getDirectorySubAccount(null), without checking the breakdown setting. With null recipients
	 * the message is still enqueued, with an empty target list. The targets are held in a List, so
	 * duplicate keys are kept.
	 */
	public static void enqueueAttachmentRefreshMessage(ChiwawaAttachmentRefreshMessage message, AccountList recipients) {
		List<String> targets = Lists.newArrayList();
		if (recipients != null) {
			recipients = recipients.getDirectorySubAccount(null);
			Map<Integer, String> externalKeyMap = getExternalKeyMap(recipients);
			for (Account recipient : recipients.getObjectList()) {
				if (!isValidAccount(recipient)) {
					continue;
				}
				String externalKey = StringUtils.trimToNull(externalKeyMap.get(recipient.getId()));
				if (externalKey == null) {
					log.warn("External key is not found for " + recipient.toString());
					continue;
				}
				targets.add(externalKey);
			}
		}
		// Send message
		message.setTargets(targets);
		SimpleMessageQueue.instance.enqueue(message);
	}
	
	/**
	 * Does one lookup for the whole list, and returns a map keyed by account id.
	 */
	public static Map<Integer, String> getExternalKeyMap(AccountList recipients) {
		return Application.getHibikiApplication().getAccountManager().getExternalKey(recipients.getObjectList());
	}
}
