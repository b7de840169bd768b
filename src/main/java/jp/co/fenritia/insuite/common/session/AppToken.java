/*
 * Issues and checks a single-use token kept in the session under "appToken". setToken stores a
 * fresh 12-character random string and returns it. verifyToken compares the stored value with the
 * given one and then removes it, so an issued token can pass at most once.
 */
package jp.co.fenritia.insuite.common.session;

import java.io.Serializable;

import jp.co.fenritia.insuite.system.utils.StringUtil;

/**
 * APP接続に対応するトークン
 */
public class AppToken implements Serializable {

	private static final long serialVersionUID = 1L;

	/** トークン名 */
	private static final String TOKEN_NAME = "appToken";

	/** トークンkey文字数 */
	private static final int KEY_LENGTH = 12;

	/**
	 * トークンを検証します
	 * @param session セッション
	 * @param token 検証するトークン
	 * @return trueの場合、正しいトークンです
	 */
	public static boolean verifyToken(Session session, String token) throws Exception {

		boolean verify = false;
		// The lock covers both the read and the removal, and the finally block releases it even if
		// getAttribute throws.
		session.lock();
		try {
			String tmp = (String)session.getAttribute(TOKEN_NAME);

			if (tmp != null && tmp.equals(token)) {
				verify = true;
			}
			// 一回限り有効
			session.removeAttribute(TOKEN_NAME);
		} finally {
			session.unlock();
		}

		return verify;
	}

	/**
	 * トークン値を生成して、セッションにセットし、セットした値を返します
	 * @param session セッション
	 * @return 生成したトークン値
	 */
	public static String setToken(Session session) throws Exception{

		String key = StringUtil.getRandomString(KEY_LENGTH);
		session.setAttribute(TOKEN_NAME, key);

		return key;
	}
}
