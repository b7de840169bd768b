/*
 * Recognises Vodafone handsets by a User-Agent that starts with "J-PHONE/" or "Vodafone/", and
 * gives them MS932 output with "Shift_JIS" as the encoding name and no stylesheet. Icon codes are
 * translated through a static table that is filled once when the class loads. A code missing from
 * the table gives an empty string.
 */
package jp.co.fenritia.insuite.system.mobile.impl;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import jp.co.fenritia.insuite.system.mobile.MobileUserAgent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * User Agentから、Vodafoneを判断します。
 *
 *
 */
public class Vodafone implements MobileUserAgent {
	/**
	 * Used only to trace icon codes that are missing from the table.
	 */
	private static Log log = LogFactory.getLog(Vodafone.class);

	private static Pattern[] p = new Pattern[] {
		Pattern.compile("^J-PHONE/"),
		Pattern.compile("^Vodafone/")
	};

	/**
	 * Maps an incoming icon code to the code written for these handsets; the static block below
	 * puts 10 entries in it.
	 */
	private static Map<Integer, Integer> ICON_MAP_SJIS = new HashMap<Integer, Integer>();
	static {
		// Nine consecutive codes: 63879 maps to 57884, 63880 to 57885, and so on up to 63887 to
		// 57892.
		for ( int i = 0; i < 9; i++ ) {
			putIconMapSJIS(63879 + i, 57884 + i);
		}

		putIconMapSJIS(63874, 57874);
	}

	private static void putIconMapSJIS(int src, int target) {
		ICON_MAP_SJIS.put(src, target);
	}

	public String getContentEncoding() {
		return "MS932";
	}

	public String getContentEncodingName() {
		return "Shift_JIS";
	}

	public boolean matches(String uaHeader) {
		if ( uaHeader != null ) {
			// Tries each prefix in order and stops at the first match; null gives false.
			for ( int i = 0; i < p.length; i++ ) {
				boolean match = p[i].matcher(uaHeader).lookingAt();
				if ( match ) {
					return true;
				}
			}
		}
		return false;
	}

	public String getIcon(int i) {
		// The int is autoboxed for the lookup; for example, 63874 gives "&#57874;".
		Integer codeSJIS = ICON_MAP_SJIS.get(i);
		if ( codeSJIS != null ) {
			return "&#" + codeSJIS.toString() + ";";
		} else {
			if ( log.isTraceEnabled() ) {
				log.trace("Vodafone does not support icon code=" + i);
			}
			// An unmapped code gives an empty string, not null.
			return "";
		}
	}

	public String getStylesheetUrl() {
		return null;
	}
	
	public String toString() {
		return "Vodafone";
	}

}
