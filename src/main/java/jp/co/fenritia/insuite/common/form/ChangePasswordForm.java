/*
 * Carries the new password and its repeated entry from the password change screen as two string
 * properties that start null and are only stored and returned.
 */
package jp.co.fenritia.insuite.common.form;

/**
 * パスワード変更画面 (ChangePasswordAction) 用フォーム
 */
public class ChangePasswordForm extends HibikiActionForm {
    private static final long serialVersionUID = -5240517460312938837L;

    /** 新しいパスワード */
    private String newPassword = null;

    /** 新しいパスワード (確認入力) */
    private String newPasswordVerify = null;

    public String getNewPassword() {
        return newPassword;
    }

    public void setNewPassword(String newPassword) {
        this.newPassword = newPassword;
    }

    /**
     * Null until set; nothing in this form compares it with getNewPassword.
     */
    public String getNewPasswordVerify() {
        return newPasswordVerify;
    }

    public void setNewPasswordVerify(String newPasswordVerify) {
        this.newPasswordVerify = newPasswordVerify;
    }
}
