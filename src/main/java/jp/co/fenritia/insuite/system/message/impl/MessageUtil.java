/*
 * Builds two ordered sets of message types once, when the class loads: the types usable on this
 * system and the configured default types, and answers queries against them. The static block
 * calls init, which fills the valid set first because each default entry is checked against it.
 * Getters hand out copies, so callers cannot change the shared sets.
 */
package jp.co.fenritia.insuite.system.message.impl;

import com.google.common.base.Function;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Set;

import jp.co.fenritia.insuite.resources.HibikiMessageTool;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.message.impl.chiwawa.ChiwawaConfig;
import jp.co.fenritia.insuite.system.message.impl.http.HttpConfig;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MessageUtil {
	private static final Log log = LogFactory.getLog(MessageUtil.class);

	private static Set<MessageType> defaultMessageTypes = Sets
			.newLinkedHashSet();

	private static Set<MessageType> validMessageTypes = Sets
			.newLinkedHashSet();

	public static final String PARAM_RECIPIENT = "recipient";
	public static final String PARAM_SENDER = "sender";

	static {
		try {
			init();
		} catch (Exception e) {
			log.error("", e);
		}
	}

	private static void init() throws Exception {
		// Mail is always valid; chiwawa and HTTP join only when their configuration reports them
		// enabled.
		validMessageTypes.add(MessageType.MAIL);
		if (ChiwawaConfig.isChiwawaConfigEnabled()) {
			validMessageTypes.add(MessageType.CHIWAWA);
		}
		if (HttpConfig.isHttpMessageEnabled()) {
			validMessageTypes.add(MessageType.HTTP);
		}

		String msgTypesStr = Application.getHibikiApplication()
				.getSystemDefault()
				.defaultString("system.message.default-message-methods",
						MessageType.MAIL.toString());
		// Entries are trimmed and lowercased before lookup, and the set drops duplicates; for
		// example "Mail, http, mail" with HTTP disabled yields just {MAIL} and one warning for
		// "http".
		for (String msgTypeStr : msgTypesStr.split(",")) {
			msgTypeStr = msgTypeStr.trim().toLowerCase();
			if (isValidMessageType(msgTypeStr)) {
				defaultMessageTypes.add(MessageType.fromCode(msgTypeStr));
			} else {
				log.warn(String.format(
						"Invalid message type [%s] in system.default-message-types.",
						msgTypeStr));
			}
		}

		// Keeps at least one default even when every entry was rejected.
		if (defaultMessageTypes.isEmpty()) {
			defaultMessageTypes.add(MessageType.MAIL);
			log.warn("system.default-message-types is empty. Use mail as default;");
		}
	}

	public static Set<MessageType> getDefaultMessageTypes() {
		return ImmutableSet.copyOf(defaultMessageTypes);
	}

	public static boolean isDefaultMessageType(
			MessageType messageType) {
		return defaultMessageTypes.contains(messageType);
	}

	/**
	 * Returns a new mutable set of the lowercase codes, in the same order as the defaults.
	 */
	public static Set<String> getDefaultMessageTypeStrings() {
		return Sets
				.newLinkedHashSet(FluentIterable
						.from(getDefaultMessageTypes())
						.transform(new Function<MessageType, String>() {
							@Override
							public String apply(MessageType input) {
								return input.toString();
							}
						}));
	}

	public static Set<MessageType> getValidMessageTypes() {
		return ImmutableSet.copyOf(validMessageTypes);
	}

	public static Set<String> getValidMessageTypeStrings() {
		return Sets.newLinkedHashSet(FluentIterable.from(
				getValidMessageTypes()).transform(
				new Function<MessageType, String>() {
					@Override
					public String apply(MessageType input) {
						return input.toString();
					}
				}));
	}

	public static boolean isValidMessageType(String messageType) {
		MessageType mt = MessageType.fromCode(messageType);
		return mt != null && validMessageTypes.contains(mt);
	}

	public static String getMessageTypeName(MessageType messageType) {
		HibikiMessageTool messageTool = new HibikiMessageTool();
		// The resource key is "Message." plus the lowercase code, for example "Message.chiwawa".
		return messageTool.get("Message." + messageType, "HBK");
	}
}
