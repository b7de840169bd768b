/*
 * Struts form for the login screen, holding the login id, the password and the URL to open after
 * login as string properties that start null. Unlike the other forms here, it extends ActionForm
 * directly rather than HibikiActionForm.
 */
package jp.co.fenritia.insuite.common.form;

import org.apache.struts.action.ActionForm;

/**
 * ログイン画面 (LoginAction) 用フォーム
 */
public class LoginForm extends ActionForm {
    private static final long serialVersionUID = 3171552090476127306L;

    /** ログインID */
    private String loginId = null;

    /** パスワード */
    private String password = null;

    /** ログイン後に遷移するURL */
    private String originalUrl = null;

    public String getLoginId() {
        return loginId;
    }

    public void setLoginId(String loginId) {
        this.loginId = loginId;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Null unless the request carried a URL; the value is kept exactly as given.
     */
    public String getOriginalUrl() {
        return originalUrl;
    }

    public void setOriginalUrl(String originalUrl) {
        this.originalUrl = originalUrl;
    }
}
