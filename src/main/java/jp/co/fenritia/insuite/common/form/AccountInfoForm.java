/*
 * Holds the account id sent to the account info screen and the Account that the action puts back
 * for display, as plain bean properties on a HibikiActionForm.
 */
package jp.co.fenritia.insuite.common.form;

import jp.co.fenritia.insuite.common.account.Account;

/**
 * アカウント情報画面 (AccountInfoAction) 用フォーム
 */
public class AccountInfoForm extends HibikiActionForm {
    private static final long serialVersionUID = -3920371626735467185L;

    /** 表示するユーザーまたはグループのID */
    private int accountId = 0;

    /** 表示するアカウント (アクションが設定する) */
    private Account account = null;

    /**
     * Returns 0 until the request sets an id, because the field starts at 0.
     */
    public int getAccountId() {
        return accountId;
    }

    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }
}
