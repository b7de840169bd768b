/*
 * Loads accounts and per-list account membership from the SYN_HBK_ACCOUNT and SYN_HBK_ALICE tables
 * through DatabaseSessionQueryRunner. Rows become either InsuiteAccount objects or arrays of long
 * values built by Alice.Curly. Full account rows are read with the shared HBK_ACCOUNT_COLUMNS
 * select list and mapped by createInsuiteAccountInstance, which both account handlers call. List
 * lookups take a cache key of the form listKey-listId, check its shape, split it back into the two
 * query parameters and drop invisible accounts except in myadm lists. The list query can carry an
 * Oracle optimizer hint read from system settings.
 */
package jp.co.fenritia.insuite.common.account.insuite;

import com.google.common.base.CharMatcher;
import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.primitives.Longs;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;

import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.lang.StringUtils;

/**
 * Account データベース入出力.
 * 本人と本人に連なる account
 */
public class AliceDAO {
    
	/**
	 * Turns each joined list row into one long via Alice.Curly.toLong and keeps the row order of
	 * the query, which fetchAccountList sorts by ORDINAL. No visibility filtering happens here;
	 * the caller does it.
	 */
	static class CurlyAcctListResultSetHandler implements ResultSetHandler<List<Long>>{
		@Override
		public List<Long> handle(ResultSet rs) throws SQLException {
			List<Long> result = Lists.newArrayList();
			while(rs.next()){
				Alice.Curly a = new Alice.Curly(rs);
				result.add(a.toLong());
			}
			return result;
		}
	}

	/**
	 * カールアカウント情報の取得.
	 */
	static class CurlyAcctMapResultSetHandler implements ResultSetHandler<Map<String, long[]>> {
		@Override
		public Map<String, long[]> handle(ResultSet rs) throws SQLException {
			// A list multimap keeps rows for the same key in the order they are read, so each
			// array below follows the database row order; the query in loadAllAccountList has no
			// ORDER BY.
			ListMultimap<String, Long> map = ArrayListMultimap.create();
			while (rs.next()) {
				String listKey = rs.getString("LIST_KEY");
				int listId = rs.getInt("LIST_ID");
				Alice.Curly a = new Alice.Curly(rs);

				// 隠しユーザ
				if(!listKey.equals("myadm") && InsuiteAccount.isInvisible(a.getAccountId())){
					continue;
				}

				// Builds the same listKey-listId form that loadAccountList accepts, e.g. LIST_KEY
				// sub and LIST_ID 3 give sub-3.
				String cacheKey = String.format("%s-%d", listKey, listId);
				map.put(cacheKey, a.toLong());
			}
			Map<String, long[]> result = Maps.newHashMap();
			for(String key : map.keySet()){
				result.put(key, Longs.toArray(map.get(key)));
			}
			return result;
		}
	}

    /**
     * Maps only the first row to an account and returns null when the result set is empty;
     * loadAccount relies on this for its not-found result.
     */
    public static class AccountResultSetHandler implements ResultSetHandler<InsuiteAccount> {

    	InsuiteAccountManager iam;
    	
    	public AccountResultSetHandler(InsuiteAccountManager iam) { this.iam = iam; }

    	@Override
    	public InsuiteAccount handle(ResultSet rs) throws SQLException {
        	if (rs.next()) {
        		return createInsuiteAccountInstance(rs, iam);
        	} else {
        		return null;
        	}
        }
    }
    
    /**
     * ResultSet から生成.
     * @param rs
     * @param iam
     * @return account
     * @throws SQLException
     */
    public static InsuiteAccount createInsuiteAccountInstance(ResultSet rs, InsuiteAccountManager iam) throws SQLException {
    	// 名前は lang に関わらず全て保持
    	InsuiteAccount a = new InsuiteAccount(iam);
		// Each column read here must be in HBK_ACCOUNT_COLUMNS, since reading a label missing from
		// the result set raises SQLException.
		a.setId(rs.getInt("ACCOUNT_ID"));
		a.setType(rs.getInt("TYPE"));
		a.setPrimaryAssignedAccount(rs.getInt("PRIMARY_GID"));
		a.setStatus(rs.getInt("STATUS"));
		a.setSortOrder(rs.getInt("SORT_ORDER"));
		a.setLoginId(rs.getString("LOGIN_ID"));
		a.setPassword(rs.getString("PASSWORD"));
		a.setEmail(rs.getString("EMAIL"));
		a.setPermitFlag(rs.getInt("PERMIT"));
		a.setLocale(rs.getString("LANG"));
		a.setTimeZone(rs.getString("TIMEZONE"));
        a.setName(rs.getString("NAME"));
        a.setNameKana(rs.getString("KANA"));
		a.setDescription(rs.getString("DESCRIPTION"));

		/*
		 *  言語別の名前と説明を保持
		 *  日本語の説明は空でなければ保持
		 */
		Locale locale = Locale.JAPAN;
		a.setName(locale, rs.getString("NAME_JA"));
		String description_ja = rs.getString("DESCRIPTION_JA");
		// Only the Japanese description is guarded; the English and Chinese names and descriptions
		// below are set even when the column is null or empty.
		if (StringUtils.isNotEmpty(description_ja)) {
			a.setDescription(locale, description_ja);
		}

		locale = Locale.US;
		a.setName(locale, rs.getString("NAME_EN"));
		a.setDescription(locale, rs.getString("DESCRIPTION_EN"));

		locale = Locale.CHINA;
		a.setName(locale, rs.getString("NAME_ZH"));
		a.setDescription(locale, rs.getString("DESCRIPTION_ZH"));

		// Runs after setId, because the base directory path is looked up by the id read above.
		a.setBaseDirectory(iam.getBaseDirectoryPath(a.getId()));
		return a;
    }
    
    /**
     * ResultSetHandler インナークラス.
     * 受け取った ResultSet からインスタンスを生成.
     */
    public static class AccountsResultSetHandler implements ResultSetHandler<List<InsuiteAccount>> {

    	InsuiteAccountManager iam;
    	
    	public AccountsResultSetHandler(InsuiteAccountManager iam) { this.iam = iam; }

    	@Override
    	public List<InsuiteAccount> handle(ResultSet rs) throws SQLException {
        	// Maps every row, so an empty result set yields an empty list rather than null.
        	List<InsuiteAccount> result = Lists.newArrayList();
        	while (rs.next()) {
        		result.add(createInsuiteAccountInstance(rs, iam));
        	}
            return result;
        }
    }
    
    /**
     * Joined with commas into the select list of loadAccount and loadAllAccounts, so both queries
     * return the columns createInsuiteAccountInstance reads.
     */
    public static final ImmutableList<String> HBK_ACCOUNT_COLUMNS = ImmutableList.of(
			"ACCOUNT_ID",
			"TYPE",
			"PRIMARY_GID",
			"STATUS",
			"SORT_ORDER",
			"LOGIN_ID",
			"PASSWORD",
			"EMAIL",
			"PERMIT",
			"LANG",
			"TIMEZONE",
			"ORDINAL",
			"NAME",
			"KANA",
			"DESCRIPTION",
			"NAME_JA",
			"DESCRIPTION_JA",
			"NAME_EN",
			"DESCRIPTION_EN",
			"NAME_ZH",
			"DESCRIPTION_ZH"
		);
    
    InsuiteAccountManager iam;
    
    public AliceDAO(InsuiteAccountManager iam) {
    	this.iam = iam;
    }
    
    /**
     * アカウントを ID で取得
     * @return Account（該当なしの場合は null）
     * @throws SQLException
     */
    public Account loadAccount(Integer accountId) throws SQLException {
    	String sql = String.format("select %s from SYN_HBK_ACCOUNT where ACCOUNT_ID=?"
    			, Joiner.on(',').join(HBK_ACCOUNT_COLUMNS));

    	return new DatabaseSessionQueryRunner().query(sql, new AccountResultSetHandler(iam), accountId);
    }

    public long[] loadAccountList(String cacheKey) throws SQLException{
    	// A rejected key raises SQLException before any query runs.
    	if (!validateCacheKey(cacheKey)) {
    		throw new SQLException(String.format("Invalid cacheKey=%s, abort.", cacheKey));
    	}
    	List<Long> list = fetchAccountList(cacheKey);
    	// An empty or null list maps to an empty array, so callers never get null here.
    	if(list == null || list.size() == 0) return new long[0];
    	return Longs.toArray(list);
    }
    
    private boolean validateCacheKey(String cacheKey) {
    	// Only the first dash-separated part and the part count are checked. For example,
    	// sup-1-2-3 passes with four parts, sub-3-7 with three and admin-5 with two, while
    	// admin-5-6 fails. The last part is not checked to be a number, so admin-x passes here and
    	// later makes Integer.valueOf throw NumberFormatException.
    	String[] arr = cacheKey.split("-");
    	boolean ret = false;
    	if (arr[0].equals("sup") && arr.length==4) ret= true;
    	else if (arr[0].equals("sub") && arr.length==3) ret= true;
    	else if (arr[0].equals("admin") && arr.length==2) ret= true;
    	else if (arr[0].equals("asnpj") && arr.length==2) ret= true;
    	else if (arr[0].equals("myadm") && arr.length==2) ret= true;
    	else if (arr[0].equals("pmymb") && arr.length==2) ret= true;
    	else if (arr[0].equals("princp") && arr.length==2) ret= true;
    	else if (arr[0].equals("proxy") && arr.length==2) ret= true;
    	else if (arr[0].equals("princp_for") && arr.length==2) ret= true;
    	else if (arr[0].equals("proxy_for") && arr.length==2) ret= true;
    	return ret;
	}

	/**
     * アカウントリスト
     * @param cacheKey
     * @return アカウント情報（long 値）のリスト
     * @throws SQLException
     */
    private List<Long> fetchAccountList(String cacheKey) throws SQLException{
    	StringBuilder sql = new StringBuilder("select");
    	
    	// Oracle用SQL Hint
		String hint = getOracleSqlHint(getClass().getSimpleName(), "fetchAccountList" ,null);
		// The hint goes right after select and before the column list, where Oracle reads hints.
		// The simple name of the runtime class is part of the settings key.
		if(hint != null){
			sql.append(hint);
		}
		
    	sql.append(" l.ACCOUNT_ID, a.TYPE, a.PRIMARY_GID, a.STATUS, a.PERMIT");
    	sql.append(" from SYN_HBK_ALICE l join SYN_HBK_ACCOUNT a on l.ACCOUNT_ID=a.ACCOUNT_ID");
    	sql.append(" where LIST_KEY=? and LIST_ID=? order by a.ORDINAL");
    	
    	// Splits at the last dash, so sup-1-2-3 gives listKey sup-1-2 and listId 3, matching the
    	// LIST_KEY and LIST_ID columns.
    	String listKey = StringUtils.substringBeforeLast(cacheKey, "-");
    	int listId = Integer.valueOf(StringUtils.substringAfterLast(cacheKey, "-"));
    	
		List<Long> list = new DatabaseSessionQueryRunner().query(
				sql.toString(),
				new CurlyAcctListResultSetHandler(),
				listKey, listId
		);
		
		// 隠しユーザーチェック
		if(listKey.equals("myadm")) return list;
		// Keeps only entries whose low 32 bits, cast to int, are not an invisible account; myadm
		// lists returned above skip this filter. The filtered copy keeps ORDINAL order.
		return Lists.newArrayList(
				Collections2.filter(list, new Predicate<Long>() {
					@Override
					public boolean apply(Long input) {
						return !InsuiteAccount.isInvisible((int)(input.longValue() & 0xFFFFFFFF));
					}
			}));
	}
    
	/**
     * 全アカウントを取得.
     *
     * @return List<InsuiteAccount>
     * @throws SQLException
     */
    public List<InsuiteAccount> loadAllAccounts() throws SQLException {
    	String sql = String.format("select %s from SYN_HBK_ACCOUNT"
    			, Joiner.on(',').join(HBK_ACCOUNT_COLUMNS));

    	// Reads every account row with no filter or ordering.
    	return new DatabaseSessionQueryRunner().query(sql, new AccountsResultSetHandler(iam));
    }

    // listKey-listId ごとのアカウントリストを取得
    public Map<String, long[]> loadAllAccountList() throws SQLException {
    	String sql = "select l.LIST_KEY, l.LIST_ID, l.ACCOUNT_ID, a.TYPE, a.PRIMARY_GID, a.STATUS, a.PERMIT" +
    			" from SYN_HBK_ALICE l join SYN_HBK_ACCOUNT a on l.ACCOUNT_ID=a.ACCOUNT_ID";
    	return new DatabaseSessionQueryRunner().query(sql, new CurlyAcctMapResultSetHandler());
    }
    
    
	/**
	 * Oracle用SQLヒントを設定から取得する
	 *
	 * @param className
	 * @param methodName
	 * @param sqlId
	 * @return SQLヒント（設定がない、または不正な文字を含む場合は null）
	 */
	public static String getOracleSqlHint(String className, String methodName, String sqlId) {
		// For example, className AliceDAO and methodName fetchAccountList give
		// system.oracle-sql-hint.AliceDAO.fetchAccountList, and a non-null sqlId of q1 appends
		// -q1.
		String key = String.format("system.oracle-sql-hint.%s.%s", className, methodName);
		if(sqlId != null){
			key = String.format("%s-%s", key, sqlId);
		}
		// The default is null, so a missing setting returns null below.
		String setting = Application.getHibikiApplication().getSystemDefault().defaultString(key, null);

		if(setting == null){
			return null;
		}

		// コメントを閉じる等に使える文字を含む設定は拒否
		String invalidChars = "/*+-";
		// A setting containing any slash, asterisk, plus or minus is rejected and yields null.
		boolean valid = CharMatcher.noneOf(invalidChars).matchesAllOf(setting);

		if(valid){
			String hint = String.format(" /*+ %s */",  StringUtils.trimToNull(setting));
			return hint;
		}

		return null;
	}
    
}
