/*
 * Decides whether a mail address may receive mail by matching lowercase rules for whole addresses,
 * domains and parent domains. It falls back to a "*" rule and finally to deny.
 */
package jp.co.fenritia.insuite.system.mail.impl;

import java.util.HashMap;
import java.util.Map;

import javax.mail.internet.InternetAddress;

import org.apache.commons.lang.StringUtils;

class AllowDenyList {

	static final String ALLOW = "ALLOW";
	static final String DENY = "DENY";
	static final String DEFAULT_RULE = "*";

	private final Map<String, String> rules;
	{
		rules = new HashMap<>();
	}

	AllowDenyList(String allow, String deny) {
		if (StringUtils.isNotBlank(allow)) {
			putAll(allow.toLowerCase(), ALLOW);
		}
		if (StringUtils.isNotBlank(deny)) {
			// Deny is loaded after allow, so an entry listed in both ends up as DENY.
			putAll(deny.toLowerCase(), DENY);
		}
	}

	private void putAll(String data, String allowOrDeny) {
		// Entries may be separated by whitespace, commas or both; for example "a.com, b.com c.com"
		// gives three rules.
		String[] ads = StringUtils.split(data);
		for (String group : ads) {
			String[] add = StringUtils.split(group, ',');
			for (String ad : add) {
				ad = StringUtils.stripToNull(ad);
				if (ad != null) {
					rules.put(ad, allowOrDeny);
				}
			}
		}
	}

	boolean isAllowed(InternetAddress mailAddress) {
		String[] rule = getRule(mailAddress);
		return ALLOW.equals(rule[0]);
	}

	String[] getRule(InternetAddress mailAddress) {
		String address = mailAddress.getAddress().toLowerCase();
		String value = rules.get(address);
		if (value != null) {
			return new String[] {value, address}; // exact email address
		}
		address = StringUtils.substringAfter(address, "@");
		value = rules.get(address);
		if (value != null) {
			return new String[] {value, address}; // exact domain
		}
		while(address.contains(".")) {
			address = StringUtils.substringAfter(address, ".");
			value = rules.get(address);
			if (value != null) {
				return new String[] {value, address}; // partial domain
			}
		}
		value = rules.get(DEFAULT_RULE);
		if (value != null) {
			return new String[] {value, DEFAULT_RULE};
		}
		return new String[] {DENY, DEFAULT_RULE};
	}
}
