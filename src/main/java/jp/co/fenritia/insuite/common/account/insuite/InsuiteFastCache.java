/*
 * Holds an in-memory copy of the account tables: users, groups, membership links in both
 * directions, each group's ancestor ids and, optionally, principal and proxy assignments.
 * loadFastCache fills every map from the DAO, and clearFastCache empties them, so the query
 * methods only read memory. The query methods walk one of the membership lists and map each entry
 * to an account id or null through makeAccountList. Expiry and clearing requested through the
 * cache interfaces are handed back to InsuiteAccountManager, which decides when to reload.
 * bornTime records when the last full load finished.
 */
package jp.co.fenritia.insuite.common.account.insuite;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.common.primitives.Ints;

import java.sql.SQLException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.common.account.cache.AccountCache;
import jp.co.fenritia.insuite.common.account.cache.CacheExpirationCheckerImpl;
import jp.co.fenritia.insuite.system.utils.ArrayUtil;

import ognl.IntHashMap;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implements both the generic cache contract and Expirable, but clear, expire and isExpired call
 * back into the owning manager rather than touching the maps directly.
 */
public class InsuiteFastCache implements AccountCache,CacheExpirationCheckerImpl.Expirable {

	private static Log log = LogFactory.getLog(InsuiteFastCache.class);

	/**グループメンバ情報を保持する為のクラス*/
	protected static class GroupMember{
		/**ユーザアカウントのID*/
		int mid;
		/**所属しているグループのID*/
		int gid;
		/**アカウントのデータタイプ(default, Project other)*/
		int type;
		/**ユーザアカウントのステータスもしくはグループアカウントのグループタイプ(User, G20, Project Manager)*/
		int attr;
	}

	/**mid から InsuiteAccountインスタンスを引くためのMAP*/
	private final Map<Integer,InsuiteAccount> userMap = new IntHashMap();

	/**gid から InsuiteAccountインスタンスを引くためのMAP*/
	private final Map<Integer,InsuiteAccount> groupMap = new IntHashMap();

	/**midから所属しているグループのリストを引くためのMAP*/
	private final Map<Integer,List<GroupMember>> userGroupMap = new IntHashMap();

	/**gidから所属メンバのリストを引くためのMAP*/
	private final Map<Integer,List<GroupMember>> groupUserMap = new IntHashMap();

    /**
     * Compact form of one group's ancestor list, kept as a plain int array instead of a full
     * AccountList; a null array stands for an empty list.
     */
    static class CacheEntry {
        int[] accountIdList;
    }

	/**gidから親アカウントの一覧を引く為のMAP*/
    private final IntHashMap groupParentsMap = new IntHashMap();

    /**gidから担当者IDを引くためのMAP*/
    private final Map<Integer,int[]> groupPrincipalMap = new HashMap<Integer,int[]>();

    /**gidから承認者IDを引くためのMAP*/
    private final Map<Integer,int[]> groupProxyMap = new HashMap<Integer,int[]>();

    /**ユーザIDからグループ担当者を引くためのMAP*/
    private final Map<Integer,int[]> principalGroupMap = new HashMap<Integer,int[]>();

    /**ユーザIDからグループ承認者を引くためのMAP*/
    private final Map<Integer,int[]> proxyGroupMap = new HashMap<Integer,int[]>();

    /**
     * Set to the wall-clock time when loadFastCache completes and reset to 0 by clearFastCache, so
     * 0 means no complete load since the last clear.
     */
    private long bornTime;

    /**
     * Only stored and returned here; no method of this class reads it to decide expiry.
     */
    private long cacheAge;

    private static InsuiteFastCache instance = null;

    /**Manager of this object*/
    private final InsuiteAccountManager accountManager;

	/**
	 * INSUITEアカウントキャッシュのインスタンスを取得するメソッド（シングルトン）.<br>
	 * @return INSUITEアカウントキャッシュ
	 */
	public static synchronized InsuiteFastCache getInstance(InsuiteAccountManager man){
		// The manager passed on the first call is the one kept; later calls return the same
		// instance and ignore their argument.
		if(instance == null){
			instance = new InsuiteFastCache(man);
		}
		return instance;
	}

    /**
     * The constructor is public, so instances made here are separate from the singleton returned
     * by getInstance.
     */
    public InsuiteFastCache(InsuiteAccountManager accountManager) {
        this.accountManager = accountManager;
    }

    /**
     * FastCacheの全てのMAPをクリアする.
     */
    public void clearFastCache(){
    	//userMap
    	this.userMap.clear();
    	//groupMap
    	this.groupMap.clear();
    	//userGroupMap
    	this.userGroupMap.clear();
    	//groupUserMap
    	this.groupUserMap.clear();
        //groupParentsMap
        this.groupParentsMap.clear();
        //groupPrincipalMap
        this.groupPrincipalMap.clear();
        //groupProxyMap
        this.groupProxyMap.clear();
    	//principalGroupMap
        this.principalGroupMap.clear();
    	//proxyGroupMap
        this.proxyGroupMap.clear();

        // Resetting bornTime marks the cache as unloaded until the next loadFastCache.
        bornTime = 0;
    	log.info("Cleared FastCache");
    }

    /**
     * The user, group and membership maps must be filled before the group-path step, because that
     * step's adapter builds AccountLists through the manager.
     */
    public void loadFastCache(final InsuiteAccountDAO dao) throws SQLException {
        long t1 = System.currentTimeMillis();
        //userMap
    	dao.loadInsuiteMemberTable(this.userMap);
    	//groupMap
    	dao.loadInsuiteGroupTable(this.groupMap);
    	//userGroupMap, groupUserMap
    	dao.loadInsuiteGroupMemberTable(this.userGroupMap, this.groupUserMap);

    	// Adapter that lets the DAO write AccountLists while the cache stores them as CacheEntry
    	// arrays. Only get and put are usable; AbstractMap methods such as size or containsKey go
    	// through entrySet and would throw.
    	Map<Integer,AccountList> temp = new AbstractMap<Integer,AccountList>() {
    	    @Override
    	    public Set<java.util.Map.Entry<Integer, AccountList>> entrySet() {
    	        throw new UnsupportedOperationException();
    	    }

    	    @Override
    	    public AccountList get(Object key) {
    	        return toAccountList((CacheEntry) groupParentsMap.get(key));
    	    }

    	    @Override
    	    public AccountList put(Integer key, AccountList val) {
    	        CacheEntry entry = new CacheEntry();

    	        // An empty list leaves accountIdList null, which toAccountList later turns back
    	        // into an empty AccountList.
    	        if (!val.isEmpty()) {
    	            entry.accountIdList = Ints.toArray(val.getIdList());
    	        }

    	        groupParentsMap.put(key.intValue(), entry);
    	        // Always returns null instead of the previous value, so a caller cannot detect
    	        // overwritten keys.
    	        return null;
    	    }
    	};

    	//groupParentsMap
    	dao.loadInsuiteGroupPathTable(temp);

    	//グループ担当者・承認者情報をロード
    	if(accountManager.superiorCacheEnabled){
    	    // When superiorCacheEnabled is false these four maps stay as they are, and getSuperior
    	    // and getOwnerGroupsBySuperior find nothing in them.
    	    dao.loadInsuitePrincipalProxy(this.groupPrincipalMap, this.groupProxyMap, this.principalGroupMap, this.proxyGroupMap);
    	}

    	// Reached only if every DAO call above succeeded; if one throws SQLException, bornTime
    	// keeps its earlier value.
    	bornTime = System.currentTimeMillis();
    	dao.infoLog("Finished loading FastCache", t1);
    }

    /**
     * 指定グループの担当者・承認者を取得します.<br>
     * 担当者・承認者が存在しない場合は空のAccountListが返ります.<br>
     *
     * @param type SuperiorType
     * @param gid グループアカウントID
     * @return AccountList
     */
    public AccountList getSuperior(Account.SuperiorType type,int gid){
        // Starts from an empty list, so an unmatched type or a group with no entry yields an empty
        // list, never null.
        AccountList result = accountManager.createAccountList();
        int[] ids = null;
        if(type == Account.SuperiorType.PRINCIPAL){
            ids = this.groupPrincipalMap.get(gid);
        } else if(type == Account.SuperiorType.PROXY){
            ids = this.groupProxyMap.get(gid);
        }
        if(ids != null){
            result.setIdList(ArrayUtil.asList(ids));
        }
        return result;
    }

    /**
     * 指定ユーザが担当者または承認者でいるグループIDのリストを取得します.<br>
     * 自分自身が担当者or承認者でいるグルーブIDも含みます.<br>
     *
     * @param type SuperiorType
     * @param mid ユーザアカウントID
     * @return AccountList
     */
    public AccountList getOwnerGroupsBySuperior(Account.SuperiorType type,int mid){
        // Collects groups where the user, or any account above the user, is registered as
        // principal or proxy.
        AccountList result = accountManager.createAccountList();
        Account user = null;
        Set<Integer> supers = new HashSet<Integer>();
        try{
            user = accountManager.getAccountInstance(mid);
            // An unknown mid returns an empty list before any superior lookup.
            if(user == null) return result;
            supers = user.getSuperordinateAccounts(0);
        } catch(Exception e){
            log.error(null,e);
        }
        // Adding mid makes groups where the user is directly the superior part of the result.
        supers.add(Integer.valueOf(mid));
        Map<Integer,int[]> map = null;
        if(type == Account.SuperiorType.PRINCIPAL){
            map = this.principalGroupMap;
        } else if(type == Account.SuperiorType.PROXY){
            map = this.proxyGroupMap;
        }
        // For example, user 5 under groups 100 and 200: ids 100, 200 and 5 are looked up, and
        // their group arrays are appended in iteration order.
        for(Integer id : supers){
            int[] ids = map.get(id);
            if(ids != null) result.addAll(ArrayUtil.asList(ids));
        }
        return result;
    }

    public long getBornTime() {
		return bornTime;
	}

    public long getCacheAge() {
		return cacheAge;
	}

    public void setCacheAge(long cacheAge) {
		this.cacheAge = cacheAge;
	}

    /**
     * 引数のmidからInsuiteAccountインスタンスを返すメソッド.<br>
     * @return InsuiteAccountインスタンス
     */
    protected Account getUserAccountInstance(int accountId){
    	return (Account) userMap.get(Integer.valueOf(accountId));
    }

    /**
     * 引数のgidからInsuiteAccountインスタンスを返すメソッド.<br>
     * @return InsuiteAccountインスタンス
     */
    protected Account getGroupAccountInstance(int groupId){
    	return (Account) groupMap.get(Integer.valueOf(groupId));
    }

    /**
     * InsuiteAccountから groupId が親の子グループアカウントのリストを返す.
     * @return AccountList
     */
    protected AccountList getDirectSubordinateGroupAccountList(final int groupId){
    	// Scans every cached group rather than using an index, so the cost grows with the total
    	// number of groups.
    	return makeAccountList(this.groupMap.values(), new Function<InsuiteAccount, Integer>(){
    		public Integer apply(final InsuiteAccount account){
    			Integer ret = null;
    			try{
    				// Only group ids at or above 2000010 whose primary assigned account is groupId
    				// qualify; an exception on one account skips it and the scan continues.
    				if((account.getId() >= 2000010) && (account.getPrimaryAssignedAccount() == groupId)){
						ret = Integer.valueOf(account.getId());
    				}
    			}catch(Exception e){
    				//ignore exception
    				log.info("Failed on getDirectSubordinateGroupAccountList("+groupId+"), ignored.",e);
    			}
    			return ret;
    		}
    	});
	}

    /**
     * InsuiteAccountから groupId が親の子ユーザアカウントのリストを返す.
     * @return AccountList
     */
    protected AccountList getDirectGroupMemberUser(final int groupId){
    	// Maps each membership entry of the group to the member's mid, or to null when it does not
    	// qualify.
    	return makeAccountList(this.groupUserMap.get(Integer.valueOf(groupId)), new Function<GroupMember, Integer>(){
    		public Integer apply(final GroupMember gm){
        		// Only attr 1 or 2 counts; the mid must also exist in userMap. Status 8 is
        		// excluded unless the manager includes disabled accounts.
        		if( (gm.attr == 1 )|| (gm.attr == 2) ){
        			Account user = userMap.get(Integer.valueOf(gm.mid));// and exists user
        			if(user != null){
        			    if(accountManager.includeDisabledAccounts() || (user.getStatus() != 8 )){
        			        return Integer.valueOf(gm.mid);
        			    }
        			}
        		}
        		return null;
    		}
    	});
    }

    /**
     * InsuiteAccountからgroupIdが子のプロジェクトメンバグループアカウントリストを返す.
     * @return AccountList
     */
    protected AccountList getDirectProjectMemberGroup(final int groupId){
        return makeAccountList(this.groupUserMap.get(Integer.valueOf(groupId)), new Function<GroupMember, Integer>(){
            public Integer apply(final GroupMember gm){
                // Here the member slot holds a group id; only attr 5 entries whose mid is a cached
                // group are returned.
                return gm.attr == 5 && groupMap.containsKey(gm.mid) ? gm.mid : null;
            }
        });
    }

	/**
     * InsuiteAccountから userId が子のグループアカウントのIDリストを返す.
     * @param accountId ユーザアカウントID
     * @param accountList 該当タイプのグループIDを追加するリスト
     * @param condition 検索条件
     * @return AccountList
     */
    protected AccountList getDirectSuperAccountListForUser(final int accountId,final AccountList accountList,final int condition){
        // Fills two lists. accountList receives every matching group regardless of status, while
        // the returned list is filtered further.
        return makeAccountList(this.userGroupMap.get(Integer.valueOf(accountId)), new Function<GroupMember, Integer>(){
            public Integer apply(final GroupMember gm){
                boolean matched = false;
                if( (gm.attr == 1 )|| (gm.attr == 2) ){
                    InsuiteAccount group = groupMap.get(Integer.valueOf(gm.gid));
                    if(group != null){
                        final int type = group.getType();
                        // Only group types 2, 3 and 4 are considered.
                        if(type == 2 || type == 3 || type== 4){
                            accountList.add(gm.gid);
                            // A group is returned when condition is 1 or its status is not 8. For
                            // example, with condition 2 a status-8 group goes into accountList but
                            // not into the result.
                            matched |= (condition == 1);
                            matched |= (group.getStatus() != 8);
                        }
                    }
                }
                return matched ? Integer.valueOf(gm.gid) : null;
            }
        });
    }

    /**
     * 子要素にaccountIdを親とするアカウントが存在するか調べる.
     * @param accountId
     * @return true:存在する,false:存在しない
     */
    protected boolean hasGroupMember(final int accountId){
        // Scans all cached groups and stops at the first type 2, 3 or 4 group whose primary
        // assigned account is accountId; an exception on a group counts as no match.
        return Iterables.any(groupMap.values(), new Predicate<Account>() {
            @Override
            public boolean apply(Account group) {
                try {
                    int primary = group.getPrimaryAssignedAccount();
                    return primary == accountId &&
                            (group.getType() == 2 ||
                                    group.getType() == 3 ||
                                    group.getType() == 4);
                } catch (Exception e) {
                    return false;
                }
            }
        });
    }

    /**
     * 指定したグループIDのグループ管理者の一覧 を返す.
     */
    public AccountList getMyAdministratorsGroup(final int groupId) throws Exception {

    	List<GroupMember> uList = this.groupUserMap.get(Integer.valueOf(groupId));

    	if (uList != null) {
    	    // Sorts the cached list itself, so the new order stays in groupUserMap for later
    	    // readers. It orders by attr, then by mid; entries (6,10), (3,20), (3,5) become (3,5),
    	    // (3,20), (6,10).
    	    Collections.sort(uList, new Comparator<GroupMember>() {
    	        public int compare(GroupMember o1, GroupMember o2) {
    	            return o1.attr - o2.attr == 0 ? o1.mid - o2.mid : o1.attr - o2.attr;
    	        }
    	    });
    	}

        //ArrayUtils#containsを使いたい為、int[]を作成
        final int[] validAttrs = new int[]{3, 4, 6};


        // Keeps members with attr 3, 4 or 6, returned in the sorted order.
        return makeAccountList(uList, new Function<GroupMember, Integer>(){
            public Integer apply(final GroupMember gm){
                return (gm != null && ArrayUtils.contains(validAttrs, gm.attr)) ? Integer.valueOf(gm.mid) : null;
            }
        });
     }

    /**
     * 指定したアカウントID(ユーザーorグループ)のユーザ管理者・グループ管理者・承認者の一覧を返す.
     * @param groupId
     * @return
     * @throws Exception
     */
    protected AccountList getAdministratableAccountListForGroup(final int groupId) throws Exception {
        // Looks the id up in userGroupMap, so it reads the memberships where this account is the
        // member, and returns the gid of each attr 6 entry.
        return makeAccountList(this.userGroupMap.get(Integer.valueOf(groupId)), new Function<GroupMember, Integer>(){
            public Integer apply(final GroupMember gm){
                return gm.attr == 6 ? Integer.valueOf(gm.gid) : null;
            }
        });
    }

    /**
     * 上位階層アカウントリストを返す
     * @param groupId 起点となるgroupAccount
     * @param condition 検索条件 2の場合は無効なアカウントを除く
     * @return AccountList 上位階層アカウントリスト / 値が取れなかった時は空のリスト
     */
    protected AccountList getSuperAccountListForGroup(final int groupId,int condition){
        // A group absent from groupParentsMap gives null here and is replaced by an empty list on
        // the next line.
        AccountList accountList = toAccountList((CacheEntry)this.groupParentsMap.get(groupId));
        if(accountList == null) accountList = accountManager.createAccountList();
        // With condition 2, getObjectList resolves each ancestor to an Account so its status can
        // be checked, and status-8 ancestors are dropped.
        if(condition == 2){
            accountList = makeAccountList(accountList.getObjectList(), new Function<Account,Integer>(){
                public Integer apply(Account group){
                    return group.getStatus() != 8 ? Integer.valueOf(group.getId()) : null;
                }
            });
        }
        return accountList;
    }

    private AccountList toAccountList(CacheEntry entry) {
        // Null is returned only for a missing entry; an entry with a null or empty array yields an
        // empty list.
        if (entry == null) return null;

        int[] list = entry.accountIdList;

        AccountList result = accountManager.createAccountList();

        if (list != null && list.length != 0) {
            for (int aid : list) {
                result.add(aid);
            }
        }

        return result;
    }

    /**
     * 自分が管理権を持つアカウントリスト（ユーザー管理者・グループ管理者・承認者）を返す
     * @param accountId 起点となるaccountID
     * @return AccountList 直属上位アカウント
     * @throws Exception
     */
    protected AccountList getDirectAdministratableAccountListForUser(final int accountId) throws Exception {
    	// Returns the gid of each membership of accountId with attr 3 or 4.
    	return makeAccountList(this.userGroupMap.get(Integer.valueOf(accountId)), new Function<GroupMember, Integer>(){
    		public Integer apply(final GroupMember gm){
        		return (gm.attr == 3 || gm.attr == 4 ) ? Integer.valueOf(gm.gid) : null;
    		}
    	});
    }

    /**
     * 引数のＡｃｃｏｕｎｔListの配下にある自分の管理が作用するAccountListを取得.
     * @param groups 引数のＡｃｃｏｕｎｔListの配下にあるAccountList
     * @return AccountList 自分の管理が作用するAccountList
     * @throws Exception
     */
    protected AccountList getAdministratableAccountListForGroupList(AccountList groups) throws Exception {
        List<GroupMember> gList = new ArrayList<GroupMember>();
        if(groups != null && groups.size() > 0){
            // Concatenates the membership lists of every given id before filtering, so a gid
            // reached from several ids appears once per matching entry.
            for (Integer accountId : groups.getIdList()) {
                List<GroupMember> list = this.userGroupMap.get(accountId);
                if(list != null){
                    gList.addAll(list);
                }
            }

            return makeAccountList(gList, new Function<GroupMember,Integer>(){
                public Integer apply(GroupMember gm){
                    return gm.attr == 6 ? Integer.valueOf(gm.gid) : null;
                }
            });
        } else{
            // A null or empty input returns a fresh empty list.
            return accountManager.createAccountList();
        }
    }

	public int getUserMapSize() {
		return userMap.size();
	}

	public int getGroupMapSize() {
		return groupMap.size();
	}

	public int getGroupUserMapSize() {
		return groupUserMap.size();
	}

	public int getUserGroupMapSize() {
		return userGroupMap.size();
	}

	public int getGroupParentsMapSize() {
		return groupParentsMap.size();
	}

	public int getGroupPrincipalMapSize() {
		return groupPrincipalMap.size();
	}

	public int getGroupProxyMapSize() {
		return groupProxyMap.size();
	}

	public int getPrincipalGroupMapSize() {
		return principalGroupMap.size();
	}

	public int getProxyGroupMapSize() {
		return proxyGroupMap.size();
	}

    @Override
    public void expire(int accountId,boolean expireHierarchy) {
        // The manager decides how to refresh the entries for this account, optionally with its
        // hierarchy.
        accountManager.expireFastCacheAccount(accountId,expireHierarchy);
    }

    /**
     * Replaces only the userMap entry for accountId. Membership and path maps are untouched, a
     * null result keeps the old entry, and an SQLException is logged and leaves the cache
     * unchanged.
     */
    public void expireFastCasheUser(InsuiteAccountDAO dao, int accountId){
        try{
            Account user = dao.getUserAccountInstance(accountId);
            if(user != null) userMap.put(Integer.valueOf(accountId), (InsuiteAccount) user);
        } catch(SQLException ignored){
            log.info("Failed to getUserAccountInstance("+accountId+"), FastCache update ignored.",ignored);
        }
    }

    @Override
    public void clear() {
        // Delegates to the manager's full reload instead of calling clearFastCache directly.
        accountManager.reloadFastCache();
    }

    @Override
    public int getSize() {
        // Adds up the key counts of all nine maps, so it measures entries rather than distinct
        // accounts.
        return getUserMapSize() + getGroupMapSize() + getGroupUserMapSize() +
             getUserGroupMapSize() + getGroupParentsMapSize() + getGroupPrincipalMapSize() +
             getGroupProxyMapSize() + getPrincipalGroupMapSize() + getProxyGroupMapSize();
    }

    @Override
    public String getName() {
        return "FastCache";
    }

    /**
     * 上位プロジェクトアカウントリストを返す
     * @param groupId 起点となるgroupAccount
     * @return AccountList
     * @deprecated
     */
    @Deprecated
    public AccountList getSuperProjectAccountListForGroup(final int groupId){
        return makeAccountList(this.userGroupMap.get(Integer.valueOf(groupId)), new Function<GroupMember, Integer>(){
            public Integer apply(final GroupMember gm){
                // Returns gids from memberships of groupId with type 2 and attr 5.
                return gm.type == 2 && gm.attr == 5 ? Integer.valueOf(gm.gid) : null;
            }
        });
    }

    /**
     * 上位の直接グループメンバにしているグループのリストを返す.
     * @param groupId
     * @return AccountList
     */
    public AccountList getSuperGroupAccountListForGroup(int groupId){
        // Uses condition 2, so ancestors with status 8 are left out.
        return getSuperAccountListForGroup(groupId, 2);
    }

    /**
     * Shared by all list queries. It always returns a new list from the manager; a null input
     * gives an empty list. Otherwise every element is passed through midFunction and each result
     * is added as it comes.
     */
    private <T>AccountList makeAccountList(Iterable<T> input, Function<T,Integer> midFunction) {
        AccountList accountList = accountManager.createAccountList();
        if (input == null) return accountList;
        Iterators.addAll(accountList, Iterators.transform(input.iterator(), midFunction));
        return accountList;
    }

    @Override
    public boolean isExpired(){
        return accountManager.isFastCacheExpired();
    }

    /**
     * Returns the collection the group map gives for its values; callers reach the cached
     * InsuiteAccount objects themselves.
     */
    Collection<InsuiteAccount> getAllGroupAccounts(){
        return groupMap.values();
    }

    Collection<InsuiteAccount> getAllUserAccounts(){
        return userMap.values();
    }
}
