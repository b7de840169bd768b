/*
 * Request parameters of the mobile action: account id, session id, session key and language, with
 * the function name inherited from HibikiActionForm. The two ids start at 0 and the strings start
 * at null until the request sets them.
 */
package jp.co.fenritia.insuite.common.form;

/**
 * モバイル用アクション (MobileAction) のフォーム
 * 機能名 func は HibikiActionForm が持つ。
 */
public class MobileActionForm extends HibikiActionForm {
    private static final long serialVersionUID = 6613287340458120916L;

    /** アカウントID */
    private int accountId = 0;

    /** セッションID */
    private int sessionId = 0;

    /** セッションキー */
    private String sessionKey = null;

    /** 言語 */
    private String lang = null;

    public int getAccountId() {
        return accountId;
    }

    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }

    /**
     * 0 until set, so an absent parameter reads as session 0.
     */
    public int getSessionId() {
        return sessionId;
    }

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Null until set; it is stored as given, with no trimming or checks.
     */
    public String getSessionKey() {
        return sessionKey;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }
}
