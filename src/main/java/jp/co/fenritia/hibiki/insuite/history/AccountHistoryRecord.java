/*
 * Mutable bean for one row of the account history table, one language of one account per instance.
 * It holds values only: every getter returns its field and every setter stores its argument
 * unchecked, so the flags and codes keep whatever ints the caller gives.
 */
package jp.co.fenritia.hibiki.insuite.history;

/**
 * アカウント情報履歴テーブル (TBL_HBK_ACCOUNT_HISTORY) の1行 (アカウント1件の1言語分)
 */
public class AccountHistoryRecord {

	/** アカウントID */
	private int accountId;

	/** アカウント種別 */
	private int accountType;

	/** アカウント状態 */
	private int accountStatus;

	/** 主所属アカウント */
	private int primaryAssignedAccount;

	/** 言語 */
	private String lang;

	/** アカウントの主言語なら 1 */
	private int langFlag;

	/** 名前 */
	private String name;

	/** よみ */
	private String phoneticName;

	/** 並び順 */
	private int sortOrder;

	/** 過去の履歴なら 1 */
	private int oldFlag;

	/** 登録日時 (DateUtil.serializeDate の文字列) */
	private String regDate;

	/**
	 * Leaves every int at 0 and every String at null, so a row read before its setters run is not
	 * the main language and not an old entry.
	 */
	public AccountHistoryRecord() {
	}

	public int getAccountId() {
		return accountId;
	}

	public void setAccountId(int accountId) {
		this.accountId = accountId;
	}

	public int getAccountType() {
		return accountType;
	}

	public void setAccountType(int accountType) {
		this.accountType = accountType;
	}

	public int getAccountStatus() {
		return accountStatus;
	}

	public void setAccountStatus(int accountStatus) {
		this.accountStatus = accountStatus;
	}

	public int getPrimaryAssignedAccount() {
		return primaryAssignedAccount;
	}

	public void setPrimaryAssignedAccount(int primaryAssignedAccount) {
		this.primaryAssignedAccount = primaryAssignedAccount;
	}

	public String getLang() {
		return lang;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	public int getLangFlag() {
		return langFlag;
	}

	public void setLangFlag(int langFlag) {
		this.langFlag = langFlag;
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

	public int getSortOrder() {
		return sortOrder;
	}

	/**
	 * Any int is stored, negative included; ordering is left to the code that sorts rows.
	 */
	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}

	public int getOldFlag() {
		return oldFlag;
	}

	public void setOldFlag(int oldFlag) {
		this.oldFlag = oldFlag;
	}

	public String getRegDate() {
		return regDate;
	}

	/**
	 * Kept as the serialized string rather than a date, so it is never parsed or checked here.
	 */
	public void setRegDate(String regDate) {
		this.regDate = regDate;
	}
}
