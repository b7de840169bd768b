/*
 * Struts form for the standalone account info screen: the request fills accountId, and the action
 * looks up that account and stores it in account for the view to read.
 */
package jp.co.fenritia.insuite.common.account.standalone;

import jp.co.fenritia.insuite.common.form.HibikiActionForm;

/**
 * スタンドアロンアカウントの情報画面 (AccountInfoAction) 用フォーム
 */
public class AccountInfoForm extends HibikiActionForm {
    private static final long serialVersionUID = 2580948170218833196L;

    /** 表示するアカウントのID */
    private int accountId = 0;

    /** 表示するアカウント (アクションが設定する) */
    private StandaloneAccount account = null;

    public int getAccountId() {
        return accountId;
    }

    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }

    public StandaloneAccount getAccount() {
        return account;
    }

    public void setAccount(StandaloneAccount account) {
        this.account = account;
    }
}
