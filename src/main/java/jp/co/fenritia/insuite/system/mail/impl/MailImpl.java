/*
 * Sends template-based mail in the background. Each public sendMessage overload funnels into one
 * private method, which packs the arguments into a SendTemplateMessageThreadBuilder and submits it
 * to a fixed thread pool. On a pool worker, the builder expands and filters the recipients and
 * screens custom addresses against the allow/deny list. It then starts one
 * SendTemplateMessageThread, which pulls recipients from the builder's synchronized queue and
 * tries each SMTP configuration with retries. init must run before sendMessage or isBlocked,
 * because it sets config, velocityEngine, allowDeny and threadPool; terminate shuts the pool down.
 */
package jp.co.fenritia.insuite.system.mail.impl;

import com.sun.mail.smtp.SMTPAddressFailedException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.mail.Address;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.SendFailedException;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;
import javax.servlet.ServletContext;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.conf.Configuration;
import jp.co.fenritia.insuite.common.session.Session;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.HibikiApplication;
import jp.co.fenritia.insuite.system.HibikiVelocityContextHandler;
import jp.co.fenritia.insuite.system.HibikiVelocityEngine;
import jp.co.fenritia.insuite.system.mail.Mail;
import jp.co.fenritia.insuite.system.mail.MailException;
import jp.co.fenritia.insuite.system.mail.MailVelocityContextHandler;
import jp.co.fenritia.insuite.system.utils.StringUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.velocity.VelocityContext;

/**
 * Worker threads read config and velocityEngine through a MailImpl reference, so these fields are
 * shared by every send in flight once init has set them.
 */
public class MailImpl implements Mail
{
    /** Log */
    static Log log = LogFactory.getLog(MailImpl.class);

    /** 外部メール記録用ログ */
    static Log externalMailLog = LogFactory.getLog("jp.co.fenritia.insuite.system.mail.external");

    /** SMTP設定 */
    private MailConfig config = null;

    /** Velocity Engine */
    private HibikiVelocityEngine velocityEngine;

    /**
     * Built in init from the two system.mail.destination settings. isBlocked and
     * MailUtil.checkCustomRecipients both consult it, and getAllowDeny exposes it within the
     * package.
     */
    private AllowDenyList allowDeny;

    /**
     * Each sendMessage call submits exactly one builder task here. At most maxThreads builders run
     * at once and later calls wait in the pool queue. The send threads a builder starts are plain
     * Threads, not pool workers.
     */
    private ExecutorService threadPool;

    /* (非 Javadoc)
     * @see jp.co.fenritia.insuite.system.mail.Mail#sendMessage(java.lang.String, java.util.Map, jp.co.fenritia.insuite.common.account.AccountList, jp.co.fenritia.insuite.common.account.Account, boolean)
     */
    public void sendMessage(String messageResourceName, Map<String, Object> parameterMap,
            AccountList recipients, Account sender, boolean sendMyself) throws MailException {
    	// Passes no headers and no handler. Every public overload ends in the private ten-argument
    	// sendMessage.
    	sendMessage(messageResourceName, parameterMap, recipients, sender, sendMyself, null, null);
    }

    /* (非 Javadoc)
     * @see jp.co.fenritia.insuite.system.mail.Mail#sendMessage(java.lang.String, java.util.Map, jp.co.fenritia.insuite.common.account.AccountList, jp.co.fenritia.insuite.common.account.Account, boolean, javax.mail.Header[])
     */
    public void sendMessage(String messageResourceName, Map<String, Object> parameterMap,
            AccountList recipients, Account sender, boolean sendMyself, Header[] headers) throws MailException {
    	sendMessage(messageResourceName, parameterMap, recipients, sender, sendMyself, headers, null);
    }

    /**
     * Overloads with HibikiVelocityContextHandler pass it as the deprecated handler and leave
     * mailHandler null.
     */
    public void sendMessage(String messageResourceName, Map<String, Object> parameterMap,
            AccountList recipients, Account sender, boolean sendMyself, HibikiVelocityContextHandler handler) throws MailException {
        sendMessage(messageResourceName, parameterMap, recipients, sender, sendMyself, null, handler);
    }

    public void sendMessage(String messageResourceName, Map<String, Object> parameterMap,
            AccountList recipients, Account sender, boolean sendMyself, Header[] headers, HibikiVelocityContextHandler handler) throws MailException {
        sendMessage(messageResourceName, parameterMap, null, recipients, sender, sendMyself, headers, handler);
    }

    public void sendMessage(String messageResourceName, Map<String, Object> parameterMap,
            FileAttachment[] fileAttechment, AccountList recipients, Account sender, boolean sendMyself, Header[] headers, HibikiVelocityContextHandler handler) throws MailException {
        // Fills customRecipients and mailHandler with null.
        sendMessage(messageResourceName, parameterMap, fileAttechment, recipients, null, sender, sendMyself, headers, handler, null);
	}

	public void sendMessage(String messageResourceName, Map<String, Object> parameterMap,
			FileAttachment[] fileAttechment, AccountList recipients, Account sender, boolean sendMyself, Header[] headers, MailVelocityContextHandler mailHandler) throws MailException {
        // The MailVelocityContextHandler variants leave the deprecated handler null, so only
        // mailHandler.preMerge runs in send.
        sendMessage(messageResourceName, parameterMap, fileAttechment, recipients, null, sender, sendMyself, headers, null, mailHandler);
	}

	public void sendMessage(String messageResourceName, Map<String, Object> parameterMap,
			FileAttachment[] fileAttechment, AccountList recipients, String[] customRecipients, Account sender, boolean sendMyself, Header[] headers, MailVelocityContextHandler mailHandler) throws MailException {
        sendMessage(messageResourceName, parameterMap, fileAttechment, recipients, customRecipients, sender, sendMyself, headers, null, mailHandler);
	}

	/**
	 * Carries custom addresses without attachments, headers or handlers.
	 */
	public void sendMessage(String messageResourceName, Map<String, Object> parameterMap,
            			    AccountList recipients, String[] customRecipients, Account sender, boolean sendMyself) throws MailException {

        sendMessage(messageResourceName, parameterMap, null, recipients, customRecipients, sender, sendMyself, null, null, null);
	}

	/**
	 * Returns as soon as the task is queued. Nothing here throws MailException; failures during
	 * building or delivery are only logged on the background threads, so the caller never learns
	 * whether mail went out.
	 */
	private void sendMessage(String messageResourceName, Map<String, Object> parameterMap,
            FileAttachment[] fileAttechment, AccountList recipients, String[] customRecipients, Account sender, boolean sendMyself, Header[] headers, HibikiVelocityContextHandler handler, MailVelocityContextHandler mailHandler) throws MailException {

    	log.debug(String.format("begin sendMessage. make SendTemplateMessageThreadBuilder."));
        int maxConnections = config.getMaxConnections();
        // Clamps the configured value into 1..30: 0 becomes 1 and 50 becomes 30.
        maxConnections = Math.min(30, Math.max(1, maxConnections));

        // Normalised to an empty array so the header loop in send can iterate without a null
        // check.
        if (headers == null) headers = new Header[0];

        // Although it extends Thread, the builder is never started here. Its run() is called
        // directly inside the pool task, so it executes on a pool worker.
        final SendTemplateMessageThreadBuilder _thread = new SendTemplateMessageThreadBuilder();
        _thread.messageResourceName = messageResourceName;
        _thread.parameterMap = parameterMap;
        _thread.fileAttachment = fileAttechment;
        _thread.recipients = recipients;
        _thread.customRecipients = customRecipients;
        _thread.sender = sender;
        _thread.headers = headers;
        _thread.sendMyself = sendMyself;
        _thread.handler = handler;
        _thread.mailHandler = mailHandler;
        // Gives the builder, and through it each send thread, access to config and velocityEngine.
        _thread.mailImpl = this;

        //send mail asynchronous.
        threadPool.submit(new Runnable() {
            // The Future returned by submit is discarded, so an exception escaping run would
            // otherwise leave no trace. Catching RuntimeException here is what puts builder
            // failures in the log.
            public void run() {
                try {
                    _thread.run();
                } catch (RuntimeException e) {
                    log.error("SendTemplateMessageThreadBuilder failed for " + messageResourceName, e);
                }
            }
        });

    	// Logged once the task is queued, not once mail is sent.
    	log.debug(String.format("end sendMessage. started SendTemplateMessageThreadBuilder."));
    }


    /**
     * Returns true when the allow/deny list rejects the address. A string that InternetAddress
     * cannot parse raises a MailException that carries no cause or message.
     */
    public boolean isBlocked(String mailAddress) throws MailException {
        try {
            return !allowDeny.isAllowed(new InternetAddress(mailAddress));
        } catch (AddressException e) {
            throw new MailException();
        }

    }

    /**
     * メール送信スレッド群の作成用 Thread
     */
    private class SendTemplateMessageThreadBuilder extends Thread {

        private String messageResourceName;

        private Map<String, Object> parameterMap;

        /**
         * Null or empty means the body is sent as plain text, not multipart.
         */
        private FileAttachment[] fileAttachment = null;
        /** メール受信者 */
        private AccountList recipients;
        /** 非アカウントの受信者 */
        private String[] customRecipients;

        /** メール受信者タスク用 */
        private List<Account> recipientsList;

        /** メール送信者情報 */
        private Account sender;
        /**
         * When false, the sender's own account id is removed from the expanded recipient list in
         * run.
         */
        private boolean sendMyself;

        /**
         * @deprecated MailVelocityContextHandlerのみを利用してください．
         */
        @Deprecated
        private HibikiVelocityContextHandler handler;
        /**
         * Preferred hook. If both handlers are set, send calls the deprecated handler's preMerge
         * first and this one second.
         */
        private MailVelocityContextHandler mailHandler;

        /**
         * Set to the outer instance so the send threads can reach its engine and SMTP
         * configuration.
         */
        private MailImpl mailImpl = null;

        /**
         * Never null after the private sendMessage, which substitutes an empty array.
         */
        private Header[] headers;

        /**
         * Synchronized on the builder so several send threads can share one queue safely. It takes
         * from the head and silently drops accounts with a null email. Example: with [A without
         * email, B], the first call discards A and returns B, and the next call finds the list
         * empty and returns null, which ends the send loop.
         */
        public synchronized Account dequeueRecipient() {
            Account recipient;
            do {
                int num = recipientsList.size();
                if (num == 0)
                    return null;
                recipient = recipientsList.get(0);
                recipientsList.remove(0);
            } while (recipient.getEmail() == null);
            return recipient;
        }

        public void run() {
            log.debug("START SendMessageThreadBuilder");
            // Rebuilt on every run, so the queue holds only this request's recipients.
            recipientsList = new ArrayList<Account>();
            if (recipients != null) {
                // Status filtering and sender removal below act on the list this call returns.
                AccountList recepientsAccountList = recipients.getDirectorySubAccount(null);
                filterDisabledAccount(recepientsAccountList);
                // sender.getId is dereferenced here, and sender.getLocale just below runs on every
                // path, so sender must be non-null for any send.
                if (!sendMyself)
                    recepientsAccountList.removeId(sender.getId());
                recipientsList.addAll(recepientsAccountList.getObjectList());
            }

            // Each entry is a pair of address and reason. The reason "DENY" marks an allow/deny
            // rejection, and anything else is treated as a parse failure, both here and in
            // notifyAboutFailedRecipients.
            List<String[]> failedToSend = new ArrayList<String[]>();
            Locale senderLocale = sender.getLocale();
            if (customRecipients != null) {

                // Each accepted address becomes a _CustomRecipient carrying the sender's locale.
                // Template choice and charset for external recipients therefore follow the sender,
                // not the recipient.
                for (InternetAddress ex : MailUtil.checkCustomRecipients(customRecipients, allowDeny, failedToSend)) {
                    recipientsList.add(new _CustomRecipient(ex, senderLocale));
                    externalMailLog.info("sending message " + this.messageResourceName + " from " + sender + " to " + ex);
                }
                for (String[] f : failedToSend) {
                    if ("DENY".equals(f[1])) {
                        log.warn("sending denied to address " + f[0] + " for sender " + sender);
                    } else {
                        log.info("failed to parse email address " + f[0] + " " + f[1]);
                    }
                }
            }
            Runnable failedRecipientsNotification = null;
            // Whenever any address failed, parameterMap is dereferenced, so it must be non-null in
            // that case. A notification is built only if the map holds a String under
            // invalidRecipientNotificationMail; that string serves as the Velocity body template.
            if (failedToSend.size() > 0) {
                externalMailLog.warn("rejected sending messages " + messageResourceName + " from " + sender + " to " + Arrays.deepToString(failedToSend.toArray()));
                Object notificationTemplate = parameterMap.get("invalidRecipientNotificationMail");
                if (notificationTemplate instanceof String) {
                    try {
                        // Only builds the notification thread. It is run at the end, after the
                        // main delivery has been joined.
                        failedRecipientsNotification = notifyAboutFailedRecipients(failedToSend, (String) notificationTemplate);
                    } catch (Exception e) {
                        // A failure to build the notification is logged and does not stop delivery
                        // to the valid recipients.
                        log.warn("failed to send notification email about failed recipients to " + sender, e);
                    }
                }
            }
            // num_thread is fixed at 1, so one thread drains the queue in order. The synchronized
            // dequeueRecipient is what would let more threads share it.
            if (recipientsList.size() > 0) {
                int num_thread = 1;
                SendTemplateMessageThread[] thread = new SendTemplateMessageThread[num_thread];

                // Read once per builder and handed to each thread's constructor, so a setting
                // change affects only later requests.
                boolean useLocalizedEncoding = getLocalizeEncodingFlag();

                for (int i = 0; i < num_thread; i++) {
                    // JavaMailを生成。（スレッド毎に作成。他のスレッドの変更による影響がでることを防ぐ）

                    try {
                        SendTemplateMessageThread _thread = new SendTemplateMessageThread(mailImpl, useLocalizedEncoding);
                        thread[i] = _thread;
                        // This back reference is how the thread pulls recipients through
                        // dequeueRecipient.
                        _thread.builder = this;
                        _thread.messageResourceName = messageResourceName;
                        _thread.parameterMap = parameterMap;
                        _thread.fileAttachment = fileAttachment;
                        _thread.sender = sender;
                        _thread.handler = this.handler;
                        _thread.mailHandler = mailHandler;
                        _thread.headers = headers;
                        // Example name: sender id 42, first thread gives MailImpl-42-0.
                        _thread.setName("MailImpl-" + String.valueOf(sender != null ? sender.getId() : 0) + "-" + String.valueOf(i));

                        // スレッドを開始します。
                        _thread.start();
                    } catch(Exception e) {
                        // If construction fails, thread[i] stays null. The join below then throws,
                        // and its Exception handler logs it.
                        log.error("unable to create SendMessageThread", e);
                    }
                }
                for (int i = 0; i < num_thread; i++)
                {
                    try {
                        // Joining keeps the builder, and so its pool slot, busy until all
                        // recipients are handled. The pool size therefore bounds concurrent
                        // deliveries, and the notification below runs only after them.
                        thread[i].join();
                    } catch(Exception e) {
                        log.error(null, e);
                    }
                }
            }
            // run() is called directly rather than start(), so the notification goes out
            // synchronously on this pool worker.
            if (failedRecipientsNotification != null) failedRecipientsNotification.run();
            log.debug("END SendMessageThreadBuilder");
        }

        /**
         * Drops directory accounts whose status is 8. It runs before custom recipients are added,
         * so _CustomRecipient instances, whose getStatus also returns 8, are never removed by it.
         */
        private void filterDisabledAccount(AccountList recepients) {
            for (Account a : recepients.getObjectList()) {
                if (a.getStatus() == 8) {
                    recepients.removeId(a.getId());
                }
            }
        }

        /**
         * Returns an unstarted thread that mails the sender once. The body is merged from the
         * given template string and the subject from a localized resource. The context is a copy
         * of parameterMap plus originalMessageResourceName, deniedRecipients and errorRecipients.
         * Its builder field stays null, which is why run is overridden instead of using the queue
         * loop.
         */
        private Runnable notifyAboutFailedRecipients(List<String[]> failedToSend, String notificationTemplate) throws Exception {
            boolean useLocalizedEncoding = getLocalizeEncodingFlag();

            // Copied so the added keys do not appear in the map the main send threads use. The
            // copy is shallow, so its values are shared.
            final Map<String, Object> params = new HashMap<String, Object>(parameterMap);

            SendTemplateMessageThread _thread = new SendTemplateMessageThread(mailImpl, useLocalizedEncoding) {
                // Sends once to the sender instead of looping over dequeueRecipient, since no
                // builder is set.
                public void run() {
                    log.debug("START SendMessageThread (failed recipient notification)");
                    externalMailLog.warn("blocked recipients: " + params.get("deniedRecipients"));
                    externalMailLog.warn("invalid recipients: " + params.get("errorRecipients"));
                    // The sender's Account serves as the recipient, so its email and locale decide
                    // the address and charset.
                    send(SendTemplateMessageThreadBuilder.this.sender);
                    log.debug("END SendMessageThread  (failed recipient notification)");

                }

                // Only .msg and .subject are replaced. Other suffixes fall back to the base
                // lookup. This override skips the noVelocity fixed body and subject checks.
                protected String getMessageResource(VelocityContext ctx, String suffix, Account recipient) {
                    if (".msg".equals(suffix)) {
                        String body = MailUtil.getTemplatedMessageFromString(
                                notificationTemplate, mailImpl.velocityEngine, ctx);
                        externalMailLog.warn(body);
                        return body;
                    } else if (".subject".equals(suffix)) {
                        // The subject text comes from the resource in the sender's locale and is
                        // then merged through Velocity, so it can refer to the same parameters as
                        // the body.
                        String subject = MailUtil.getTemplatedMessageFromString(
                                new HibikiMessageTool(sender.getLocale()).get("MailImpl.failedToSendNotification.subject"), mailImpl.velocityEngine, ctx);
                        externalMailLog.warn("subject: " + subject);
                        return subject;
                    }
                    return super.getMessageResource(ctx, suffix, recipient);
                }

            };
            // params is filled after the thread is constructed, which works because the anonymous
            // run reads it only when run is called.
            params.put("originalMessageResourceName", this.messageResourceName);
            List<String> denied = new ArrayList<String>();
            List<String> error = new ArrayList<String>();
            // Same split rule as in run: "DENY" goes to denied, and any other reason goes to
            // error.
            for (String[] f : failedToSend) {
                if ("DENY".equals(f[1])) {
                    denied.add(f[0]);
                } else {
                    error.add(f[0]);
                }
            }
            params.put("deniedRecipients", denied);
            params.put("errorRecipients", error);

            _thread.messageResourceName = this.messageResourceName;
            _thread.parameterMap = params;
            _thread.fileAttachment = fileAttachment;
            _thread.sender = sender;
            _thread.handler = handler;
            _thread.mailHandler = mailHandler;
            _thread.headers = headers;

            return _thread;
        }
        /**
         * Any failure reading the setting is logged and yields false, which means UTF-8 for every
         * recipient.
         */
        private boolean getLocalizeEncodingFlag() {
            boolean useLocalizedEncoding = false;
            try {
                useLocalizedEncoding = Application.getHibikiApplication().getSystemDefault().getBoolean("system.mail.localize-encoding", Boolean.valueOf(false));
            } catch(Exception e) {
                log.error("Cant get system.mail.localize-encoding", e);
            }
            return useLocalizedEncoding;
        }
    }

    /**
     * Property names depend on the protocol. For a secure config the keys become mail.smtps.host,
     * mail.smtps.port and so on; otherwise mail.smtp.*. The connection timeout is fixed at 30000
     * ms.
     */
    private static Properties getJavaMailProperty(SmtpConfig config) {
        Properties props = new Properties();

        String protocol = (config.isSecure()) ? "smtps" : "smtp";
        props.setProperty("mail.transport.protocol", protocol);
        props.setProperty("mail." + protocol + ".host",config.getHostname());
        props.setProperty("mail." + protocol + ".port",String.valueOf(config.getPort()));
        props.setProperty("mail." + protocol + ".connectiontimeout", "30000");

        // Properties.setProperty rejects null values, so getHostname and getLocalhost must be
        // non-null or this throws.
        props.setProperty("mail." + protocol + ".localhost",config.getLocalhost());
        props.setProperty("mail." + protocol + ".auth",String.valueOf(config.isAuth()));
        // auth.name and auth.pass sit outside the mail.* keys. The credentials actually used for
        // login are passed to transport.connect in send.
        if (config.getAuthName() != null)
            props.setProperty("auth.name",config.getAuthName());
        if (config.getAuthPass() != null)
            props.setProperty("auth.pass",config.getAuthPass());

        return props;
    }

    /**
     * メール送信スレッド用 Thread。
     */
    public static class SendTemplateMessageThread extends Thread
    {
        /**
         * A per-instance logger under this class's own category; it shadows the outer static log
         * inside this class.
         */
        private final Log log = LogFactory.getLog(SendTemplateMessageThread.class);
        private Account sender = null;
        /** @deprecated MailVelocityContextHandlerのみを利用してください．*/
        private @Deprecated HibikiVelocityContextHandler handler = null;
        private MailVelocityContextHandler mailHandler = null;

        /** ファイル名 */
        private String messageResourceName;
        private Map<String, Object> parameterMap;
        private FileAttachment[] fileAttachment = null;

        private final MailImpl mailImpl;
        private final boolean useLocalizedEncoding;
        /**
         * Source of recipients for run. It is null for the notification thread, whose run does not
         * use it.
         */
        private SendTemplateMessageThreadBuilder builder;
        private Header[] headers;

		public FileAttachment[] getFileAttachment() {
			return fileAttachment;
		}

		public void setFileAttachment(FileAttachment[] fileAttachment) {
			this.fileAttachment = fileAttachment;
		}

        /**
         * Resolution order: a fixed body or subject placed in the context, for example by a
         * preMerge handler, wins. Otherwise, a forceTemplateLocale entry is passed as the first
         * locale ahead of the recipient's and the system's. Without one, only the recipient's and
         * the system's locales are passed.
         */
        protected String getMessageResource(VelocityContext ctx, String suffix, Account recipient) {
			if (".msg".equals(suffix)) {
				// MailVelocityContextHandlerなどで、手作りのメール本文が設定されていれば、それを使う。
				String fixed = (String) ctx.get("noVelocity.fixedMailBody");
				if (fixed != null)
					return fixed;
			}
			if (".subject".equals(suffix)) {
				String fixed = (String) ctx.get("noVelocity.fixedMailSubject");
				if (fixed != null)
					return fixed;
			}

			Locale locale = (Locale) ctx.get("forceTemplateLocale");
			if (locale != null) {
				return MailUtil.getTemplatedMessage(messageResourceName, mailImpl.velocityEngine, ctx, suffix, locale, recipient
						.getLocale(), Application.getHibikiApplication().getSystemLocale());
			}

			return MailUtil.getTemplatedMessage(messageResourceName, mailImpl.velocityEngine, ctx, suffix, recipient
					.getLocale(), Application.getHibikiApplication().getSystemLocale());
		}

        /**
         * UTF-8 unless localized encoding is on. With it: ja gives ISO-2022-JP; zh whose country
         * is not TW gives GB2312 (zh_CN, or plain zh); any other zh, that is zh_TW, gives big5.
         * TRADITIONAL_CHINESE also has language zh, which is why the third branch only catches TW.
         * The recipient's locale must be non-null.
         */
        private String getReceipientEncoding(Account recipient) {
            String encoding = "UTF-8";
            if (useLocalizedEncoding) {
                if (recipient.getLocale().getLanguage().equals(Locale.JAPANESE.getLanguage())) {
                    encoding = "ISO-2022-JP";
                } else if (recipient.getLocale().getLanguage().equals(Locale.CHINESE.getLanguage())
                        && !recipient.getLocale().getCountry().equals(Locale.TRADITIONAL_CHINESE.getCountry())) {
                    encoding = "GB2312";
                } else if (recipient.getLocale().getLanguage().equals(Locale.TRADITIONAL_CHINESE.getLanguage())) {
                    encoding = "big5";
                }
            }
            return encoding;
        }

        /**
         * Loops until dequeueRecipient returns null. The interval is re-read for every recipient
         * and applied only before the second and later sends. Example: 500 ms and three recipients
         * gives send, wait 500, send, wait 500, send. An interrupt during the wait is swallowed
         * and sending continues.
         */
        public void run() {
            log.debug("START SendMessageThread");
            int sentCount = 0;
            for (;;) {
                // キュー内の送信先を取得し、送信先が無くなるまでループ
                Account recipient = builder.dequeueRecipient();
                if (recipient == null)
                    break;

                long sendInterval = Application.getHibikiApplication().getSystemDefault().defaultLong("system.mail.multi-recipients-interval-mills", 0L);
                if (0 < sentCount && sendInterval > 0) {
                    log.debug("Mail will send for recipient " + recipient.getEmail() + " after " + sendInterval + " ms .");
                    try{
                        Thread.sleep(sendInterval);
                    } catch(InterruptedException ignore) {}
                } else {
                    log.debug("Mail will send for recipient " + recipient.getEmail());
                }
                send(recipient);
                sentCount++;
            }
            log.debug("END SendMessageThread. " + sentCount + " mail(s) sent.");
        }

        /**
         * Handles one recipient end to end. It builds a fresh Velocity context, prepares
         * thread-local session state, runs the handlers, then tries each SMTP configuration until
         * one delivers. Nothing is thrown; the outcome is only logged.
         */
        public void send(Account recipient) {
            VelocityContext ctx = mailImpl.velocityEngine.getContext(parameterMap);
            ctx.put("recipient", recipient);
            ctx.put("sender", sender);
            // Custom recipients get cleared thread locals with the request account set to them.
            // Directory accounts get a default session copied into thread locals. A failure there
            // is logged and the mail is still attempted.
            if (recipient instanceof _CustomRecipient) {
                SessionValidator.clearThreadLocalValues();
                SessionValidator.setRequestAccount(recipient);
            } else {
                try {
                    Session session = SessionValidator.createDefaultSession(recipient);
                    SessionValidator.copyThreadLocalValues(session, recipient);
                }catch(Exception e){
                    log.error("failed to create メール受信者の一時的なセッション", e);
                }
            }
            // Runs before encoding and templates are resolved, so handlers can still add entries
            // such as noVelocity.fixedMailBody.
            if (handler != null) {
                handler.preMerge(ctx);
            }
            if (mailHandler != null) {
                mailHandler.preMerge(this, ctx);
            }

            String encoding = getReceipientEncoding(recipient);

            String content = null;
            boolean sent = false;
            // Configurations are tried in list order, and the first success stops the loop.
            // Building the message sits inside the per-config try, so an error such as a bad
            // address also moves on to the next config. An empty list leaves sent false.
            List<SmtpConfig> smtpConfigList = mailImpl.config.getSmtpConfigList();
            for(int i = 0;i < smtpConfigList.size();i++) {
                try {
                    SmtpConfig smtpConfig = smtpConfigList.get(i);
                    // A new JavaMail Session is made per configuration from that configuration's
                    // properties.
                    javax.mail.Session smtpSession = javax.mail.Session.getInstance(MailImpl.getJavaMailProperty(smtpConfig));
                    if(Application.getHibikiApplication().getSystemDefault().defaultBoolean("system.mail.smtp.debug", false)) {
                        smtpSession.setDebug(true);
                    }

                    // The message is rebuilt for each configuration because it is bound to that
                    // configuration's session.
                    MimeMessage msg = new MimeMessage(smtpSession);

                    for (javax.mail.Header header : this.headers) {
                        msg.addHeader(header.getName(), header.getValue());
                    }

                    Address addrFrom;

                    // A configured fixed From address overrides the sender's. The sender's address
                    // then goes to Reply-To only if useReplyTo is true, and that path dereferences
                    // sender. With neither a fixed address nor a sender, no From is set here.
                    String fixedFromAddress = Application.getHibikiApplication().getSystemDefault().getString("system.mail.smtp-header.from.address");
                    if (fixedFromAddress != null) {
                        String fixedFromName = Application.getHibikiApplication().getSystemDefault().getString("system.mail.smtp-header.from.name");
                        if (fixedFromName != null) {
                            // The display name is encoded in the recipient's charset, the same one
                            // used for subject and body.
                            addrFrom = new InternetAddress(fixedFromAddress, fixedFromName, encoding);
                        } else {
                            addrFrom = new InternetAddress(fixedFromAddress);
                        }

                        boolean isUseReplyTo = Application.getHibikiApplication().getSystemDefault().getBoolean("system.mail.smtp-header.useReplyTo", Boolean.valueOf(false));
                        if(isUseReplyTo) {
                            Address replyTo = new InternetAddress(sender.getEmail(), sender.getName(), encoding);
                            msg.setReplyTo(new Address[] {replyTo});
                        }

                        msg.setFrom(addrFrom);

                    } else if(sender != null){
                        addrFrom = new InternetAddress(sender.getEmail(), sender.getName(), encoding);
                        msg.setFrom(addrFrom);
                    }

                    Address addrTo = new InternetAddress(
                            recipient.getEmail(),
                            recipient.getName(),
                            encoding);
                    msg.setRecipient(Message.RecipientType.TO, addrTo);

                    msg.setSentDate(new Date());
                    /** 件名 */
                    String subject = StringUtil.getHeadLine(getMessageResource(ctx, ".subject", recipient));
                    // Subject はエンコードしなければならない
                    msg.setSubject(MimeUtility.encodeText(subject, encoding, "B"));
                    /** 本文 */
                    content = check_crlf(getMessageResource(ctx, ".msg", recipient), encoding);

                    // Attachments switch the body to multipart; otherwise it is a single text part
                    // in the chosen charset.
                    if ( fileAttachment != null && fileAttachment.length > 0 ) {
                        msg.setContent(MailUtil.createMultiPartContent(content, encoding, fileAttachment));
                    } else {
                       msg.setText(content, encoding);
                    }

                    boolean auth = smtpConfig.isAuth();
                    String authName = smtpConfig.getAuthName();
                    String authPass = smtpConfig.getAuthPass();
                    // Up to five attempts per configuration. With authentication and both
                    // credentials set, an explicit transport is opened and closed in finally;
                    // otherwise Transport.send uses the session properties alone.
                    for(int j = 0;j < 5;j++) {
                        try {
                            if(auth && authName != null && authPass != null) {
                                Transport transport = null;
                                try {
                                    transport = smtpSession.getTransport();
                                    transport.connect(authName, authPass);
                                    transport.sendMessage(msg, msg.getAllRecipients());
                                } finally {
                                    if (transport != null) transport.close();
                                }
                            } else {
                                Transport.send(msg);
                            }
                            sent = true;
                            break;
                        } catch(SendFailedException sfe) {
                            Exception originalEx = getOriginalException(sfe);
                            if (originalEx instanceof SMTPAddressFailedException) {
                                log.error(originalEx.toString());
                                break;
                            }
                            else log.error(sfe.toString(), sfe);//予測しない SendFailedException
                        } catch(MessagingException me) {
                            log.error("Failed to send a message (try="+j+") by "+smtpConfig.getHostname()+":"+smtpConfig.getPort(), me);
                            try{
                                // Cubic backoff of (j+1)^3 seconds: 1, 8, 27, 64 and 125 s. Five
                                // failures cost about 225 s per configuration, including a wait
                                // after the last attempt.
                                long msec = (j+1)*(j+1)*(j+1)*1000;
                                if(log.isWarnEnabled()) log.warn("MailImpl thread for '"+recipient.getEmail()+"' is sleeping "+msec+"[ms], Good night. Zzz...");
                                Thread.sleep(msec);
                            } catch(InterruptedException ignore) {};
                        }
                    }
                    // Leaves the configuration loop after the first delivery.
                    if (sent) break;
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
            }
            if(sent == false) {
                log.error("Finally, failed to send a mail message("+messageResourceName+") to "+recipient.getEmail());
                // The rendered body of the last attempt is logged in full on final failure.
                if (content != null) log.error(content);
            } else {
                if(log.isInfoEnabled()) log.info("Successfully sent a mail message("+messageResourceName+") to "+recipient.getEmail());
            }
        }

        /**
         * Follows getNextException to the end of the chain and stops at the first
         * non-MessagingException. Example: a SendFailedException whose next is an
         * SMTPAddressFailedException with no next returns the SMTPAddressFailedException.
         */
        private Exception getOriginalException(Exception ex) {
            Exception currentException = ex;
            Exception previousException = ex;
            while (currentException != null) {
                previousException = currentException;
                if (currentException instanceof MessagingException) {
                    currentException = ((MessagingException)currentException).getNextException();
                } else {
                    currentException = null;
                }
            }
            return previousException;

        }

        /**
         * Private, so threads are created only by code inside MailImpl: the builder and its
         * notification helper.
         */
        private SendTemplateMessageThread(MailImpl m, boolean useLocalizedEncoding) throws Exception{
        	this.mailImpl = m;
        	this.useLocalizedEncoding = useLocalizedEncoding;
        }

        /**
         * For any charset other than UTF-8, adds a trailing CRLF if missing. Example: "Hi" under
         * ISO-2022-JP becomes "Hi\r\n", while under UTF-8 it is unchanged. value must be non-null.
         */
        private String check_crlf(String value,String encoding) {
            if (!encoding.equalsIgnoreCase("UTF-8") && !value.endsWith("\r\n")) {
                return value + "\r\n";
            }
            return value;
        }
    }

    /**
     * Must be called before any send or isBlocked, since every field it sets starts out null.
     */
    public void init(HibikiApplication hibiki, ServletContext servletContext) throws Exception {
        config = hibiki.getConfigurations().getMailConfig();
        velocityEngine = hibiki.getVelocityEngine();
        allowDeny = new AllowDenyList(hibiki.getSystemDefault().getString("system.mail.destination.allow"), hibiki.getSystemDefault().getString("system.mail.destination.deny"));

        // The thread count is read through the static Application accessor rather than the hibiki
        // argument. Values outside 1..1000 fall back to 100; for example, 0 or 2000 becomes 100.
        int maxThreads = Application.getHibikiApplication().getSystemDefault().defaultInt("system.mail.sender.max-threads",100);
        if (maxThreads <= 0 || maxThreads > 1000) {
            log.info(String.format("system.mail.sender.max-threads %s is not available, use default 100.", maxThreads));
            maxThreads = 100;
        }
        threadPool = Executors.newFixedThreadPool(maxThreads);
    }

    AllowDenyList getAllowDeny() {
        return allowDeny;
    }

    /**
     * Two-phase shutdown: running builders get up to 60 s to finish, then are interrupted and
     * given another 60 s. Queued tasks that never started are dropped. An interrupted builder's
     * join is caught and logged, and the send threads it started are not pool threads, so they
     * keep running.
     */
    public void terminate() {
        threadPool.shutdown(); // Disable new tasks from being submitted
        try {
          // Wait a while for existing tasks to terminate
          if (!threadPool.awaitTermination(60, TimeUnit.SECONDS)) {
              threadPool.shutdownNow(); // Cancel currently executing tasks
              // Wait a while for tasks to respond to being cancelled
              if (!threadPool.awaitTermination(60, TimeUnit.SECONDS))
                  log.warn("MailThreadPool did not terminate.");
          }
        } catch (InterruptedException ie) {
          // (Re-)Cancel if current thread also interrupted
          threadPool.shutdownNow();
          // Preserve interrupt status
          Thread.currentThread().interrupt();
        }
    }
    /**
     * Adapts an external InternetAddress to Account so it can share the recipient queue. Only
     * name, email and locale carry data; the id is 0, the status 8 and the type 7. Every list
     * getter returns a new empty AccountList, and the mutators do nothing.
     */
    static class _CustomRecipient implements Account {
        private final String name;
        private final String email;
        private final Locale locale;
        public _CustomRecipient(InternetAddress address, Locale locale) {
            this.email = address.getAddress();
            // When the address has no display name, the bare address serves as the name.
            this.name = StringUtil.defaultIfBlank(address.getPersonal(), email);
            this.locale = locale;
        }

        public String getName() {
            return name;
        }

        public String getEmail() {
            return email;
        }

        public Locale getLocale() {
            return locale;
        }

        public boolean canChangePassword() {
            return false;
        }

        public boolean canSeeSubordinate(Account user) throws Exception {
            return false;
        }

        public void expireCachedbject() {
        }

        public AccountList getAdministratableAccountList() throws Exception {
            return new AccountList();
        }

        public AccountList getAllSubordinateUserAccountList() throws Exception {
            return new AccountList();
        }

        public AccountList getAssignedAccountList() throws Exception {
            return new AccountList();
        }

        public AccountList getAssignedAccountListWithDisabledAccount() throws Exception {
            return new AccountList();
        }

        public String getAttribute(String name) throws Exception {
            return null;
        }

        public String getBaseDirectory() {
            return null;
        }

        public Configuration getConfiguration() throws Exception {
            return null;
        }

        public String getDescription() {
            return null;
        }

        public String getDescription(Locale locale) {
            return null;
        }

        public int getId() {
            return 0;
        }

        public String getLoginId() {
            return null;
        }

        public AccountList getMyAdministrators() throws Exception {
            return new AccountList();
        }

        public String getName(Locale locale) {
            return name;
        }

        public String getPhoneticName() {
            return name;
        }

        public String getPhoneticName(Locale locale) {
            return name;
        }

        public int getPrimaryAssignedAccount() throws Exception {
            return 0;
        }

        public int getRootAccount() throws Exception {
            return 0;
        }

        public int getSortOrder() {
            return 0;
        }

        /**
         * Same value filterDisabledAccount removes, but custom recipients are queued after that
         * filter has run.
         */
        public int getStatus() {
            return 8;
        }

        public AccountList getSubordinateAccountList(int depth) throws Exception {
            return new AccountList();
        }

        public Set<Integer> getSubordinateAccounts(int depth) throws Exception {
            return new AccountList().getIdSet();
        }

        public AccountList getSubordinateGroupAccountList(int depth) throws Exception {
            return new AccountList();
        }

        public Set<Integer> getSubordinateGroupAccounts(int depth) throws Exception {
            return new AccountList().getIdSet();
        }

        public AccountList getSubordinateUserAccountList(int depth) throws Exception {
            return new AccountList();
        }

        public Set<Integer> getSubordinateUserAccounts(int depth) throws Exception {
            return new AccountList().getIdSet();
        }

        public AccountList getSuperordinateAccountList(int depth) throws Exception {
            return new AccountList();
        }

        public AccountList getSuperordinateAccountListWithDisabledAccount(int depth) throws Exception {
            return new AccountList();
        }

        public Set<Integer> getSuperordinateAccounts(int depth) throws Exception {
            return new AccountList().getIdSet();
        }

        /**
         * Uses the system time zone, whereas the locale comes from the sender.
         */
        public TimeZone getTimeZone() {
            return Application.getHibikiApplication().getSystemTimeZone();
        }

        public int getType() {
            return 7;
        }

        public boolean hasSubordinateGroupAccount() throws Exception {
            return false;
        }

        public boolean isInvisible() {
            return false;
        }

        public boolean isSystemAdministrator() throws Exception {
            return false;
        }

        public void lock() throws Exception {
        }

        public void preloadCachedObject() {
        }

        public void removeAllAttributes() throws Exception {
        }

        public void removeAttribute(String name) throws Exception {
        }

        public void setAttribute(String name, Object o) throws Exception {
        }

        public void unlock() throws Exception {
        }

        public boolean verifyPassword(String password) {
            return false;
        }

        /**
         * Every comparison returns 0, so in any ordering these instances are all equal to one
         * another.
         */
        public int compareTo(Object o) {
            return 0;
        }

    	@Override
    	public AccountList getAssignedProject() throws Exception {
    		return new AccountList();
    	}

        public AccountList getSuperior(SuperiorType superiorType) {
            return new AccountList();
        }

        public AccountList getSuperior() {
            return new AccountList();
        }
    }

}
