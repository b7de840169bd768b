/*
 * Struts form for editing a standalone user account. The request fills the list state (searchKey,
 * sort, page) so the list can be shown again as it was, accountId picks the account, action names
 * the operation, and the remaining strings carry the entered values. Fields start at null, 0 or 1,
 * so an absent parameter leaves that starting value.
 */
package jp.co.fenritia.insuite.common.account.standalone;

import jp.co.fenritia.insuite.common.bean.SortBean;
import jp.co.fenritia.insuite.common.form.HibikiActionForm;

/**
 * スタンドアロンのユーザーアカウント編集 (EditAccountAction) 用フォーム
 */
public class EditAccountForm extends HibikiActionForm {
    private static final long serialVersionUID = -8297036305591651377L;

    /** 一覧の検索キーワード (空白区切り、未指定は null) */
    private String searchKey = null;

    /** 一覧のソート条件 (リクエストの sort.key / sort.order を受けるため null にしない) */
    private SortBean sort = new SortBean();

    /** 一覧のページ番号 (1 始まり) */
    private int page = 1;

    /** 編集対象のアカウントID */
    private int accountId = 0;

    /** 実行する操作 ("commit" または "delete") */
    private String action = null;

    /**
     * Values typed on the edit screen; each stays null when its parameter is not sent.
     */
    private String loginId = null;
    private String password = null;
    private String name = null;
    private String phoneticName = null;
    private String description = null;
    private String email = null;

    public String getSearchKey() {
        return searchKey;
    }

    public void setSearchKey(String searchKey) {
        this.searchKey = searchKey;
    }

    public SortBean getSort() {
        return sort;
    }

    /**
     * Replaces the bean itself; the request normally fills the existing one through getSort, which
     * is why the field starts non-null.
     */
    public void setSort(SortBean sort) {
        this.sort = sort;
    }

    public int getPage() {
        return page;
    }

    /**
     * Stored as given; nothing here keeps it at 1 or above.
     */
    public void setPage(int page) {
        this.page = page;
    }

    public int getAccountId() {
        return accountId;
    }

    /**
     * 0, the starting value, is what remains when the request names no account.
     */
    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhoneticName() {
        return phoneticName;
    }

    public void setPhoneticName(String phoneticName) {
        this.phoneticName = phoneticName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
