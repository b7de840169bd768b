/*
 * Names the message delivery methods and converts each to and from its lowercase code.
 */
package jp.co.fenritia.insuite.system.message.impl;

/**
 * メッセージタイプ
 * 
 */
public enum MessageType {

	/**
	 * Default message
	 */
	DEFAULTS,

	/**
	 * SMTPメール送信
	 */
	MAIL,

	/**
	 * chiwawa
	 */
	CHIWAWA,

	/**
	 * HTTP
	 */
	HTTP;

	@Override
	public String toString() {
		return super.toString().toLowerCase();
	}

	/**
	 * Matching is exact and case-sensitive against the lowercase codes: "http" gives HTTP, while
	 * "HTTP" or null gives null.
	 */
	public static MessageType fromCode(String typeCode) {
		if (typeCode == null) {
			return null;
		}

		if (typeCode.equals(DEFAULTS.toString())) {
			return DEFAULTS;
		} else if (typeCode.equals(MAIL.toString())) {
			return MAIL;
		} else if (typeCode.equals(CHIWAWA.toString())) {
			return CHIWAWA;
		} else if (typeCode.equals(HTTP.toString())) {
			return HTTP;
		}
		return null;
	}
}
