package jp.co.fenritia.insuite.common.contactcard;

import java.util.Date;
import java.util.Locale;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;

/**
 * A contact card record. Only the common name is localized: the Locale overloads use the given
 * language, where "ja" reads or writes the family name only, and the setter without a Locale
 * follows the ADMIN user's language environment. Every other text field is stored once for all
 * languages. Setters throw ContactCardException, and its error code says why a value was refused;
 * the normalizers in ContactCardUtils raise ERR_INVALID_STRING_FORMAT, ERR_TOO_LONG_NUMBER,
 * ERR_TOO_LONG_TEXT and ERR_INVALID_MAILADDRESS_FORMAT. View restriction is two separate settings,
 * the flag and the viewer AccountList. setRestrictViewFlag is the only setter declared without the
 * exception. The card id and the view, registration and update members are documented as
 * unavailable through ContactCardOutgoing, so code that handles both kinds must not rely on them.
 */
public interface ContactCard {
	
	/**
	 * 名刺IDの取得(ContactCardOutgoingを利用する場合、取得できない場合あり)
	 * @return 名刺ID
	 */
	long getContactCardId();
	
	/**
	 * ローカライズされている名刺の氏名の取得
	 * 
	 * @return 名刺の氏名
	 * @see ContactCard#getCommonName(Locale)
	 */
	String getCommonName();
	
	/**
	 * ローカライズされている名刺の氏名の設定
	 * <br>ローカライズされている項目はADMINユーザの言語環境に依存する<BR>
	 * 
	 * @param commonName 氏名
	 * @throws ContactCardException 
	 * @see ContactCard#setCommonName(String,Locale)
	 */
	void setCommonName(String commonName) throws ContactCardException;

	/**
	 * ローカライズされている名刺の氏名の取得
	 * 
	 * @param locale 言語環境("ja"の場合 姓のみを取得)
	 * @return 名刺の氏名
	 * @see ContactCard#getCommonName()
	 */
	String getCommonName(Locale locale);
	
	/**
	 * ローカライズされている名刺の氏名の設定
	 * <br>ローカライズされている項目は利用者の言語環境に依存する<BR>
	 * 
	 * @param commonName 氏名
	 * @param locale 言語環境("ja"の場合 姓のみを設定)
	 * @throws ContactCardException 
	 * @see ContactCard#setCommonName(String)
	 */
	void setCommonName(String commonName , Locale locale) throws ContactCardException;

	/**
	 * 名刺のフリガナの取得
	 * <br>ローカライズされていない項目
	 * @return 名刺の名のフリガナ
	 */
	String getPhoneticName();

	/**
	 * 名刺のフリガナの設定
	 * <br>ローカライズされていない項目
	 * @param phoneticName 名のフリガナ
	 * @throws ContactCardException 
	 */
	void setPhoneticName(String phoneticName) throws ContactCardException;

	/**
	 * Eメールアドレスの取得
	 * <br>ローカライズされていない項目
	 * @return Eメールアドレス
	 */
	String getEmail();
	
	/**
	 * Eメールアドレスの設定
	 * <br>ローカライズされていない項目
	 * @param email Eメールアドレス
	 * @throws ContactCardException 
	 */
	void setEmail(String email) throws ContactCardException;
	
	/**
	 * 代替Eメールアドレスの取得
	 * <br>ローカライズされていない項目
	 * @return 代替Eメールアドレス
	 */
	String getMobileEmail();

	/**
	 * 代替Eメールアドレスの設定
	 * <br>ローカライズされていない項目
	 * @param mobileEmail 代替のEメールアドレス
	 * @throws ContactCardException 
	 */
	void setMobileEmail(String mobileEmail) throws ContactCardException;

	/**
	 * 電話番号の取得
	 * <br>ローカライズされていない項目
	 * @return 電話番号
	 */
	String getTelephoneNumber();

	/**
	 * 電話番号の設定
	 * <br>ローカライズされていない項目
	 * @param telephoneNumber 電話番号
	 * @throws ContactCardException 
	 */
	void setTelephoneNumber(String telephoneNumber) throws ContactCardException;

	/**
	 * FAX番号の取得
	 * <br>ローカライズされていない項目
	 * @return FAX番号
	 */
	String getFacsimileNumber();

	/**
	 * FAX番号の設定
	 * <br>ローカライズされていない項目
	 * @param facsimileNumber FAX番号
	 * @throws ContactCardException 
	 */
	void setFacsimileNumber(String facsimileNumber) throws ContactCardException;

	/**
	 * 内線番号の取得
	 * <br>ローカライズされていない項目
	 * @return 内線番号
	 */
	String getExtensionNumber();

	/**
	 * 内線番号の設定
	 * <br>ローカライズされていない項目
	 * @param extensionNumber 内線番号
	 * @throws ContactCardException 
	 */
	void setExtensionNumber(String extensionNumber) throws ContactCardException;

	/**
	 * 携帯番号の取得
	 * <br>ローカライズされていない項目
	 * @return 携帯番号
	 */
	String getMobileNumber();
	
	/**
	 * 携帯番号の設定
	 * <br>ローカライズされていない項目
	 * @param mobileNumber 携帯番号
	 * @throws ContactCardException 
	 */
	void setMobileNumber(String mobileNumber) throws ContactCardException;

	/**
	 * 郵便番号の取得
	 * <br>ローカライズされていない項目
	 * @return 郵便番号
	 */
	String getZipCode();
	
	/**
	 * 郵便番号の設定
	 * <br>ローカライズされていない項目
	 * @param zipCode 郵便番号
	 * @throws ContactCardException 
	 */
	void setZipCode(String zipCode) throws ContactCardException;

	/**
	 * 住所(文字列で)を取得
	 * <br>ローカライズされていない項目
	 * @return 住所
	 */
	String getPostalAddress();

	/**
	 * 住所(文字列)を設定
	 * <br>ローカライズされていない項目
	 * @param postalAddress 住所
	 * @throws ContactCardException 
	 */
	void setPostalAddress(String postalAddress) throws ContactCardException;

	/**
	 * 関連URLの取得
	 * <br>ローカライズされていない項目
	 * @return 関連URL
	 */
	String getUrl();

	/**
	 * 関連URLの設定
	 * <br>ローカライズされていない項目
	 * @param url 関連URL
	 * @throws ContactCardException 
	 */
	void setUrl(String url) throws ContactCardException;

	/**
	 * 名刺を制限(別途設定されたAccountListから参照されるよう設定)しているかを取得(ContactCardOutgoingは対応しないメソッド)
	 * <br>ローカライズされていない項目
	 */
	boolean isRestrictView();

	/**
	 * 名刺の閲覧可能ユーザの制限状態を設定(ContactCardOutgoingは対応しないメソッド)
	 * <br>
	 * @param restrictViewFlag 閲覧制限するか否か(true :制限する)
	 */
	void setRestrictViewFlag(boolean restrictViewFlag);

	/**
	 * 閲覧ユーザーの制限先のAccountListを取得(ContactCardOutgoingは対応しないメソッド)
	 */
	AccountList getViewerAccounts();

	/**
	 * 閲覧ユーザーの制限先のAccountListを設定(ContactCardOutgoingは対応しないメソッド)
	 * @param viewerAccounts 閲覧ユーザーの制限先のAccountList
	 * @throws ContactCardException 
	 */
	void setViewerAccounts(AccountList viewerAccounts) throws ContactCardException;

	/**
	 * 最終更新者の取得(ContactCardOutgoingは対応しないメソッド)
	 * @return 最終更新者
	 * @throws ContactCardException 
	 */
	Account getUpdAccount() throws ContactCardException;

	/**
	 * 最終更新日時の取得(ContactCardOutgoingは対応しないメソッド)
	 * @return 最終更新日時
	 */
	Date getUpdDate();
	
	/**
	 * 登録者の取得(ContactCardOutgoingは対応しないメソッド)
	 * @return 登録者
	 * @throws ContactCardException 
	 */
	Account getRegAccount() throws ContactCardException;
	
	/**
	 * 登録日時の取得(ContactCardOutgoingは対応しないメソッド)
	 * @return 登録日時
	 */
	Date getRegDate();
}
