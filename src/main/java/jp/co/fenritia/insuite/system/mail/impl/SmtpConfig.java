package jp.co.fenritia.insuite.system.mail.impl;

import jp.co.fenritia.insuite.system.conf.PropertyBean;

/**
 * SMTP設定を保持します．
 */
public class SmtpConfig {
	private boolean secure;
	private String hostname = "localhost";
	private int port;
	private String localhost = "localhost";
	private boolean auth;
	private String authName;
	private String authPass;

	private static final String PROP_HOSTNAME = "hostname";
	private static final String PROP_PORT = "port";
	private static final String PROP_SECURE = "secure";
	private static final String PROP_LOCALHOST = "localhost";
	private static final String PROP_AUTH = "auth";
	private static final String PROP_AUTH_NAME = "username";
	private static final String PROP_AUTH_PASS = "password";

	/**
	 * システム設定より，設定値を読み込みます．
	 * 
	 * @param prop
	 *            プロパティ値
	 */
	public void setProperty(PropertyBean prop) {
		// Only the seven known names are applied. A null name or any other name is ignored, and
		// the value goes through unchanged, even if it is null.
		String name = prop.getName();
		String value = prop.getValue();
		if (name != null) {
			if (name.equals(PROP_HOSTNAME)) {
				setHostname(value);
			} else if (name.equals(PROP_SECURE)) {
				// Boolean.valueOf yields true only for "true" in any letter case. Any other value,
				// including null, sets false.
				setSecure(Boolean.valueOf(value));
			} else if (name.equals(PROP_PORT)) {
				// A port that does not parse, including a null value, is dropped silently. The
				// previous port stays, which is 0 (meaning the default) if nothing was set before.
				try {
					setPort(Integer.parseInt(value));
				} catch (NumberFormatException e) {
				}
			} else if (name.equals(PROP_LOCALHOST)) {
				setLocalhost(value);
			} else if (name.equals(PROP_AUTH)) {
				setAuth(Boolean.valueOf(value));
			} else if (name.equals(PROP_AUTH_NAME)) {
				setAuthName(value);
			} else if (name.equals(PROP_AUTH_PASS)) {
				setAuthPass(value);
			}
		}
	}

	/**
	 * SMTP ホスト名を取得します．
	 * 
	 * @return SMTPホスト名
	 */
	public String getHostname() {
		return hostname;
	}

	/**
	 * SMTP ホスト名を設定します．
	 * 
	 * @param smtpHostname
	 *            SMTPホスト名
	 */
	public void setHostname(String smtpHostname) {
		hostname = smtpHostname;
	}

	/**
	 * SMTP マシンのローカルホスト名を取得します．
	 * 
	 * @return ローカルホスト名
	 */
	public String getLocalhost() {
		return localhost;
	}

	/**
	 * SMTP マシンのローカルホスト名を設定します．
	 * 
	 * @param smtpLocalhost
	 *            ローカルホスト名
	 */
	public void setLocalhost(String smtpLocalhost) {
		localhost = smtpLocalhost;
	}

	/**
	 * SMTP ポートを取得します．
	 * 
	 * @return ポート
	 */
	public int getPort() {
		// Zero means no port was configured. The default then follows the secure flag: secure
		// gives 465, otherwise 25.
		if (port != 0) {
			return port;
		} else {
			return isSecure() ? 465 : 25;
		}
	}

	/**
	 * SMTP ポートを設定します．
	 * 
	 * @param smtpPort
	 *            ポート
	 */
	public void setPort(int smtpPort) {
		port = smtpPort;
	}

	/**
	 * SMTP 認証が必要かどうかを取得します．
	 * 
	 * @return SMTP認証が必要の場合はtrue
	 */
	public boolean isAuth() {
		return auth;
	}

	/**
	 * SMTP 認証が必要かどうかを設定します．
	 * 
	 * @param auth
	 *            SMTP認証が必要の場合はtrue
	 */
	public void setAuth(boolean auth) {
		this.auth = auth;
	}

	/**
	 * SMTP 認証用のユーザ名を取得します．
	 * 
	 * @return ユーザ名
	 */
	public String getAuthName() {
		return authName;
	}

	/**
	 * SMTP 認証用のユーザ名を設定します．
	 * 
	 * @param authName
	 *            ユーザ名
	 */
	public void setAuthName(String authName) {
		this.authName = authName;
	}

	/**
	 * SMTP 認証用のパスワードを返します．
	 * 
	 * @return パスワード
	 */
	public String getAuthPass() {
		return authPass;
	}

	/**
	 * SMTP 認証用のパスワードを設定します．
	 * 
	 * @param authPass
	 *            パスワード
	 */
	public void setAuthPass(String authPass) {
		this.authPass = authPass;
	}

	/**
	 * SSLで接続するかどうかを返します．
	 * 
	 * @return SSLの場合true
	 */
	public boolean isSecure() {
		return secure;
	}

	/**
	 * SSLで接続するかどうかを設定します．
	 * 
	 * @param secure
	 *            SSLの場合true
	 */
	public void setSecure(boolean secure) {
		this.secure = secure;
	}
}
