/*
 * Keeps a per-account history of names, phonetic names and related fields, and hooks it into the
 * account cache: every put first runs refresh against the account's current stored version and
 * then caches the account. init enables registration once, after asking the DAO to check the
 * table; a failure there is only logged and registration is still switched on. refresh inserts a
 * first version when none exists, or replaces the stored version when the account differs. For
 * accounts of type 7 it also copies the stored names back onto the account object. Each version is
 * written as one record per language in the item.
 */
package jp.co.fenritia.hibiki.insuite.history;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.servlet.ServletContext;

import jp.co.fenritia.insuite.common.account.AbstractAccount;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountManager;
import jp.co.fenritia.insuite.common.account.cache.AccountCacheTime;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * アカウント履歴を管理するクラス
 */
public class AccountHistory extends AccountCacheTime {

	private static Log log = LogFactory.getLog(AccountHistory.class);

	/**
	 * 履歴取得実装済み。
	 * if (registHistory == true) and if activated {履歴取得・更新する}
	 */
	protected static boolean registHistory = false;
	/**
	 * Both flags are static, so they are shared by every instance; activated makes init run its
	 * body only once.
	 */
	protected static boolean activated = false;

	//アカウント履歴への変換
	private AccountHistoryRecord convertAccountHistoryItemToRecord(AccountHistoryItem item, String lang)
	{
		AccountHistoryRecord rec = new AccountHistoryRecord();
		rec.setAccountId(item.getId());
		rec.setAccountStatus(item.getStatus());
		rec.setAccountType(item.getType());
		rec.setLang(lang);
		// Marks the row of the item's main language with 1 and every other language row with 0;
		// convertAccountHistoryRecordListToItem reads this flag back to restore the language.
		rec.setLangFlag(StringUtils.equals(lang, item.getLang()) ? 1 : 0);
		rec.setName(item.getName(lang));
		rec.setOldFlag(0);
		rec.setPhoneticName(item.getPhoneticName(lang));
		rec.setPrimaryAssignedAccount(item.getPrimaryAssignedAccount());
		rec.setRegDate(item.getRegDate());
		rec.setSortOrder(item.getSortOrder());
		return rec;
	}

	//アカウント履歴情報リストへの変換
	private List<AccountHistoryRecord> convertAccountHistoryItemToRecordList(AccountHistoryItem item)
	{
		List<AccountHistoryRecord> list = new ArrayList<AccountHistoryRecord>();
		for (String lang:  item.getLangSet()) {
			AccountHistoryRecord rec = convertAccountHistoryItemToRecord(item, lang);
			list.add(rec);
		}
		return list;
	}

	/**
	 * Reads only the current rows (OLD_FLAG=0); the conversion returns null when the account has
	 * none, which refresh treats as unregistered.
	 */
	private static AccountHistoryItem getLatestAccountHistoryItem(Account account) throws Exception
	{
		List<AccountHistoryRecord> list
			= AccountHistoryDAO.select(account.getId());
		return AccountHistoryDAO.convertAccountHistoryRecordListToItem(list);
	}

   @Override
   public void put(Account account) {
	 // refresh runs before the account is cached, so a type-7 account is stored in the cache with
	 // names already taken from its history.
	 refresh(account);
	 super.put(account);

   }

	protected boolean refresh(Account account) {
		//履歴登録が無効で、かつアカウント種別7でない場合は何もしない
		if (!registHistory && account.getType() != 7)
		{
			return false;
		}
		// Stays 0 unless a save or update inserts rows, so refresh returns true only when history
		// was written.
		int result = 0;
		try {
			AccountHistoryItem accountItem = getLatestAccountHistoryItem(account);
			if (accountItem == null)
			{
				//未登録
				if (registHistory)
				{
					//新規登録
					accountItem = new AccountHistoryItem(account);
					result = registerAccount(accountItem);
				}
			}
			else
			{
				if (accountItem.isSame(account))
				{
					//履歴上同じ内容
					if (account.getType() == 7)
					{
						//履歴を反映
						addAccountHistoryInfo((AbstractAccount)account, accountItem);
					}
				}
				else
				{
					//履歴上違う内容
					if (account.getType() == 7)
					{
						//履歴を反映
						addAccountHistoryInfo((AbstractAccount)account, accountItem);
					}
					if (registHistory) {
						//古い履歴にセットして新履歴を登録
						accountItem.setAccount(account);
						result = updateAccount(accountItem);
					}
				}
			}
		} catch (Exception e) {
			// Any failure, including a missing table, is logged and swallowed, so put still caches
			// the account.
			log.error("failed to check/update account history for " + account, e);
		}
		return (result > 0);
	}

	private void addAccountHistoryInfo(AbstractAccount acInvalid, AccountHistoryItem accountItem) throws Exception {
		for (String lang : accountItem.getLangSet()) {
			Locale locale = new Locale(lang);
			acInvalid.setLocale(accountItem.getLang());
			acInvalid.setName(locale, accountItem.getName(lang));
			acInvalid.setPhoneticName(locale, accountItem.getPhoneticName(lang));
		}
		// A nonzero stored primary assigned account is not copied; the account is pointed at its
		// own root account instead.
		if (accountItem.getPrimaryAssignedAccount() != 0)
		{
			acInvalid.setPrimaryAssignedAccount(
				acInvalid.getRootAccount());
		}
	}

	//アカウント履歴の新規登録
	private int registerAccount(AccountHistoryItem item)
		throws SQLException
	{
		List<AccountHistoryRecord> recs = convertAccountHistoryItemToRecordList(item);
		return AccountHistoryDAO.save(recs);
	}

	//アカウント履歴の更新
	private int updateAccount(AccountHistoryItem item)
		throws SQLException
	{
		List<AccountHistoryRecord> recs = convertAccountHistoryItemToRecordList(item);
		return AccountHistoryDAO.update(recs);
	}

	protected static int removeAccountHistoryItem(Account account) throws SQLException {
		return AccountHistoryDAO.delete(account.getId());
	}

	@Override
	public void init(AccountManager accountManager, ServletContext servletContext) {
		// Returning early keeps super.init and the table check from running a second time.
		if (activated) return;

		super.init(accountManager, servletContext);

		// テーブル作成
		try {
			AccountHistoryDAO.checkDatabase();
			if (log.isTraceEnabled()) {
				log.trace("checkDatabase for AccountHistory successful.");
			}
		} catch (Exception e) {
			log.error("checkDatabase for AccountHistory failure.", e);
		}
		registHistory = true;
		if (log.isInfoEnabled()) {
			log.info("AccountHistory loaded!");
		}
		activated = true;
	}
}
