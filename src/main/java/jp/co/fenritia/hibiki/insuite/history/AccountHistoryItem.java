/*
 * Holds a snapshot of an account's id, type, status, sort order, primary assigned account, locale
 * language, and its name and reading per language, so a stored entry can be checked against a live
 * Account. setAccount copies these from an Account, and isSame compares the same attributes back.
 * Names and readings share one map keyed by language code. The lang field is the fallback key for
 * lookups and the key used when a setter gets no language.
 */
package jp.co.fenritia.hibiki.insuite.history;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import jp.co.fenritia.insuite.common.account.AbstractAccount;
import jp.co.fenritia.insuite.common.account.Account;

import org.apache.commons.lang.StringUtils;

public class AccountHistoryItem implements Serializable {

    private static final long serialVersionUID = 7802015078895977758L;

	private int id;
	
	private int type;

	private int status;

	private int sortOrder;

	private int primaryAssignedAccount;
		
	private String regDate;
	
	/**
	 * Lowercase language of the account locale, derived the same way getLocaleLang does; name and
	 * reading lookups fall back to this key.
	 */
	private String lang;

	/**
	 * Name and reading for one language; separate setters fill the two halves, so either may still
	 * be null.
	 */
	public static class NamePhoneticPair implements Serializable {
		
		private String name;
		
		private String phoneticName;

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
	}
	
	/**
	 * Maps language code to pair; as a HashMap, the getters' last-resort fallback to the first
	 * entry depends on hash order, not insertion order.
	 */
	Map<String,NamePhoneticPair> i18nMap = new HashMap<String,NamePhoneticPair>();
	
	/**
	 * Languages used by setAccount and isSameNames when an AbstractAccount has an empty i18n name
	 * map.
	 */
	String[] defaultLangSet = new String[]{"ja", "en", "zh"};

	/**
	 * アカウントインスタンスからの構築
	 * @param account アカウント
	 * @throws Exception アカウントが不正な場合・汎用エラー
	 */
	public AccountHistoryItem(Account account) throws Exception
	{
		this();
		setAccount(account);
	}
	
	/**
	 * デフォルトコンストラクタ
	 */
	public AccountHistoryItem()
	{
	}

	/**
	 * アカウントIDを取得する
	 * @return アカウントID
	 */
	public int getId() {
		return id;
	}

	/**
	 * アカウントIDを設定する
	 * @param accountId アカウントID
	 */
	public void setId(int accountId) {
		this.id = accountId;
	}

	/**
	 * アカウントステータスを取得する
	 * @return アカウントステータス
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * アカウントステータスを設定する
	 * @param accountStatus アカウントステータス
	 */
	public void setStatus(int accountStatus) {
		this.status = accountStatus;
	}
	
	/**
	 * アカウント表示順番号を取得する
	 * @return アカウント表示順番号
	 */
	public int getSortOrder() {
		return sortOrder;
	}

	/**
	 * アカウント表示順番号を設定する
	 * @param sortOrder アカウント表示順番号
	 */
	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}
	
	/**
	 * アカウントタイプを取得する
	 */
	public int getType() {
		return type;
	}

	/**
	 * アカウントタイプを設定する
	 */
	public void setType(int accountType) {
		this.type = accountType;
	}
	
	/**
	 * ロケール言語コードを取得する
	 */
	public String getLang() {
		return lang;
	}

	/**
	 * ロケール言語コードを設定する
	 */
	public void setLang(String lang) {
		this.lang = lang;
	}
	
	/**
	 * ロケール言語のアカウント名を取得する
	 */
	public String getName() {
		return getName(lang);
	}
	
	/**
	 * ロケール言語コードを取得する
	 * @param locale ロケール
	 * @return ロケール言語コード
	 */
	private String getLocaleLang(Locale locale)
	{
		// A null locale maps to "ja"; otherwise only the lowercased language is kept, so
		// Locale.JAPAN and new Locale("ja") give the same key.
		return ( locale != null ? locale.getLanguage().toLowerCase() : "ja" );
	}

	/**
	 * 指定言語のアカウント名を取得する
	 * @param lang ロケール言語
	 */
	public String getName(String lang)
	{
		// Lookup order is the requested language, then this.lang, then any entry, so a non-empty
		// map always yields some pair. Example: map {en, zh}, lang "ja", getName("fr") misses fr
		// and ja, then returns whichever of en or zh iterates first.
		if ( i18nMap.isEmpty() )
		{
			return null;
		}
		
		NamePhoneticPair pair = null;
		
		if ( lang == null )
		{
			pair = i18nMap.get(this.lang);
		}
		else
		{
			pair = i18nMap.get(lang);
			if ( pair == null && !StringUtils.equals(lang, this.lang) )
			{
				pair = i18nMap.get(this.lang);
			}
		}
		
		if ( pair == null )
		{
			pair = i18nMap.entrySet().iterator().next().getValue();
		}
		
		return pair != null ? pair.getName() : null;
	}
	
	/**
	 * 指定言語のアカウント名を取得する
	 * @param locale ロケール 
	 */
	public String getName(Locale locale)
	{
		return getName(getLocaleLang(locale));
	}
	
	/**
	 * アカウント名を設定する
	 * @param name 名前
	 */
	public void setName(String name)
	{
		setName(name, lang);
	}

	/**
	 * 指定言語のアカウント名を設定する。
	 * @param name アカウント名
	 * @param locale ロケール
	 */
	public void setName(String name, Locale locale)
	{
		setName(name, getLocaleLang(locale));
	}
	
	/**
	 * 指定言語のアカウント名を設定する。
	 * @param name アカウント名
	 * @param lang ロケール言語
	 */
	public void setName(String name, String lang)
	{
		// A null language writes under this.lang, first setting it to "ja" if unset, so this call
		// can change what getName() later reads.
		if ( lang == null )
		{
			if ( this.lang == null )
			{
				this.lang = getLocaleLang(null);
			}
			
			setName(name, this.lang);
		}
		else
		{
			// An existing pair is reused so that setting the name keeps a reading stored earlier
			// for the same language, and vice versa.
			NamePhoneticPair pair = i18nMap.get(lang);
			if ( pair == null )
			{
				pair = new NamePhoneticPair();
			}
			
			pair.setName(name);
			
			i18nMap.put(lang, pair);				
		}
	}

	/**
	 * 主所属アカウントのアカウントIDを取得する。
	 * @return 主所属アカウントのアカウントID
	 */
	public int getPrimaryAssignedAccount() {
		return primaryAssignedAccount;
	}

	/**
	 * 主所属アカウントのアカウントIDを設定する。
	 * @param primaryAssignedAccount 主所属アカウントのアカウントID
	 */
	public void setPrimaryAssignedAccount(int primaryAssignedAccount) {
		this.primaryAssignedAccount = primaryAssignedAccount;
	}
	
	/**
	 * 登録日時を取得する
	 * @return 登録日時
	 */
	public String getRegDate() {
		return regDate;
	}

	/**
	 * 登録日時を設定する
	 * @param regDate 登録日時
	 */
	public void setRegDate(String regDate) {
		this.regDate = regDate;
	}
	
	/**
	 * ロケール言語のアカウント読みを取得する
	 * @return アカウント読み
	 */
	public String getPhoneticName()
	{
		return getPhoneticName(lang);
	}
	
	/**
	 * 指定言語のアカウント読みを取得する
	 */
	public String getPhoneticName(Locale locale)
	{
		return getPhoneticName(getLocaleLang(locale));
	}
	
	/**
	 * 指定言語のアカウント読みを取得する
	 */
	public String getPhoneticName(String lang)
	{
		// Same fallback order as getName(String); returns null only for an empty map or when the
		// chosen pair has no reading.
		if ( i18nMap.isEmpty() )
		{
			return null;
		}
		
		NamePhoneticPair pair = null;
		
		if ( lang == null )
		{
			pair = i18nMap.get(this.lang);
		}
		else
		{
			pair = i18nMap.get(lang);
			if ( pair == null && !StringUtils.equals(lang, this.lang) )
			{
				pair = i18nMap.get(this.lang);
			}
		}
		
		if ( pair == null )
		{
			pair = i18nMap.entrySet().iterator().next().getValue();
		}

		return pair != null ? pair.getPhoneticName() : null;
	}

	
	/**
	 * アカウント読みを設定する
	 */
	public void setPhoneticName(String phoneticName)
	{
		setPhoneticName(phoneticName, lang);
	}

	/**
	 * 指定言語のアカウント読みを設定する。
	 */
	public void setPhoneticName(String phoneticName, Locale locale)
	{
		setPhoneticName(phoneticName, getLocaleLang(locale));
	}
	
	/**
	 * 指定言語のアカウント読みを設定する。
	 * @param phoneticName アカウント読み
	 * @param lang ロケール言語
	 */
	public void setPhoneticName(String phoneticName, String lang)
	{
		if ( lang == null )
		{
			if ( this.lang == null )
			{
				this.lang = getLocaleLang(null);
			}
			
			setPhoneticName(phoneticName, this.lang);
		}
		else
		{
			NamePhoneticPair pair = i18nMap.get(lang);
			if ( pair == null )
			{
				pair = new NamePhoneticPair();
			}
			
			pair.setPhoneticName(phoneticName);
			
			i18nMap.put(lang, pair);		
		}

	}
	
	/**
	 * Type, status and sort order must always match, and for type 7 only these three are compared.
	 * Otherwise the primary assigned account, locale language, names and readings must match too.
	 * A null account is never the same.
	 */
	public boolean isSame( Account account ) throws Exception
	{
		boolean same = false;

		if ( account != null )
		{
			same = 
				( account.getType() == type ) &&
				( account.getStatus() == status ) &&
				( account.getSortOrder() == sortOrder );
			
			if ( same && type != 7 )
			{
				same = 
					( account.getPrimaryAssignedAccount() == primaryAssignedAccount ) &&
					( StringUtils.equals( lang, getLocaleLang( account.getLocale() ) ) ) &&
					( isSameNames( account ) );
			}
		}
		
		return same;
	}
	
	/**
	 * For an AbstractAccount, each language key of its name map must match in name and reading;
	 * when that map is empty, ja, en and zh are checked instead. The loop stops at the first
	 * difference, and languages stored only in this item are not examined. Other accounts are
	 * compared in their own locale only.
	 */
	private boolean isSameNames( Account account )
	{
		boolean same = false;
			
		if ( account instanceof AbstractAccount )
		{
			Set<String> langSet = ((AbstractAccount)account).getI18nNameMap().keySet();
			if ( langSet.isEmpty() )
			{
				langSet = new HashSet<String>( Arrays.asList( defaultLangSet ) );
			}
			for (String lang : langSet)
			{
				Locale locale = new Locale(lang);
				same = 
					StringUtils.equals( account.getName( locale ), getName( locale ) ) &&
					StringUtils.equals( account.getPhoneticName( locale ), getPhoneticName( locale ) );
				if ( !same )
				{
					break;
				}
			}
		}
		else
		{
			Locale locale = account.getLocale();
			same = 
				StringUtils.equals( account.getName( locale ), getName( locale ) ) &&
				StringUtils.equals( account.getPhoneticName( locale ), getPhoneticName( locale ) );
		}
		return same;
	}
	
	/**
	 * Names come from the account's locale-based getters, so each stored value is whatever those
	 * getters return, fallbacks included. Entries already in i18nMap for other languages are kept.
	 */
	public void setAccount( Account account ) throws Exception
	{
		id = account.getId();
		type = account.getType();
		status = account.getStatus();
		primaryAssignedAccount = account.getPrimaryAssignedAccount();
		// lang is set before names are copied, because the non-AbstractAccount branch below stores
		// under this key.
		lang = getLocaleLang(account.getLocale());
		sortOrder = account.getSortOrder();
		
		if ( account instanceof AbstractAccount )
		{
			Set<String> langSet = ((AbstractAccount)account).getI18nNameMap().keySet();
			// With no i18n names, the account is still asked for ja, en and zh, so three entries
			// are stored from its fallback values.
			if ( langSet.isEmpty() )
			{
				for (String language : defaultLangSet)
				{
					Locale locale = new Locale(language);
					setName(account.getName(locale), language);
      			setPhoneticName(account.getPhoneticName(locale), language);
				}
			}
			else
			{
				for (String language : langSet)
				{
					Locale locale = new Locale(language);
					setName(account.getName(locale), language);
      			setPhoneticName(account.getPhoneticName(locale), language);
				}
			}
		}
		else
		{
			Locale locale = account.getLocale();
			setName(account.getName(locale), lang);
			setPhoneticName(account.getPhoneticName(locale), lang);
		}
	}
	
	/**
	 * Returns the map's live key view, so it reflects later setter calls.
	 */
	public Set<String> getLangSet()
	{
		return i18nMap.keySet();
	}
}
