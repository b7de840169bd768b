/*
 * Reads HTTP message settings from the system defaults on each call, so a changed setting applies
 * to the next send without a restart. Sending is off by default and logging mode is off. The
 * connect timeout defaults to 20 and the socket timeout to 100, both in seconds because the sender
 * multiplies them by 1000. Attempts default to 3.
 */
package jp.co.fenritia.insuite.system.message.impl.http;

import jp.co.fenritia.insuite.system.Application;

public class HttpConfig {
	
	public static boolean isHttpMessageEnabled() {
		return Application.getHibikiApplication()
				.getSystemDefault().defaultBoolean("system.message.http.enabled", false);
	}
	
	public static boolean isSendToLog() {
		return Application.getHibikiApplication()
				.getSystemDefault().defaultBoolean("system.message.http.sender.send-to-log", false);
	}
	
	public static int getConnectTimeout() {
		return Application.getHibikiApplication()
				.getSystemDefault().defaultInt("system.message.http.sender.connect-timeout", 20);
	}

	public static int getSocketTimeout() {
		return Application.getHibikiApplication()
				.getSystemDefault().defaultInt("system.message.http.sender.socket-timeout", 100);
	}
	
	public static int getMaxTry() {
		return Application.getHibikiApplication()
				.getSystemDefault().defaultInt("system.message.http.sender.maxTry", 3);
	}

}
