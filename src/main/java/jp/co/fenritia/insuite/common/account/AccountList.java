/*
 * Keeps an ordered, duplicate-free list of account ids and presents it through the raw List
 * interface as a list of Account objects. Each lookup resolves ids to accounts through the
 * application's account manager. Static helpers load and save such a list as rows of one owner id
 * in a caller-named table, and find the owners that hold given account ids, caching results per
 * request. The sorted flag decides whether accounts come back in their natural order or in stored
 * order. compareTo and sort use that flag and the list's contents.
 */
package jp.co.fenritia.insuite.common.account;

import com.google.common.base.Stopwatch;
import com.google.common.hash.HashCode;
import com.google.common.hash.Hashing;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import jp.co.fenritia.insuite.common.account.aggregate.AggregateAccountManager;
import jp.co.fenritia.insuite.common.account.insuite.InsuiteAccountManager;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DAOException;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarListHandler;
import jp.co.fenritia.insuite.system.rdb.TableDefinition;
import jp.co.fenritia.insuite.system.rdb.TableUtils;
import jp.co.fenritia.insuite.system.rdb.WhereinClipper;
import jp.co.fenritia.insuite.system.utils.DateUtil;
import jp.co.fenritia.insuite.system.utils.InRequestCacheUtil;

import org.apache.commons.collections.SetUtils;
import org.apache.commons.collections.set.ListOrderedSet;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Elements go in as Account or Integer but always come out as Account, so after add(5), get(0)
 * returns the account for id 5 or null. Iteration, toArray and get all resolve ids one at a time
 * through the account manager.
 */
public class AccountList implements Serializable, List, Cloneable, Comparable{
    private static final long serialVersionUID = 5208325210668904824L;
    private static Log log = LogFactory.getLog(AccountList.class);

    /**
     * Holds Integer ids in insertion order and ignores repeated ids, which is why add can return
     * false and equals can compare by set.
     */
    private ListOrderedSet idList = new ListOrderedSet();
    /**
     * When true, getObjectList keeps stored order and sort() returns at once. No add or remove
     * resets it.
     */
    private boolean sorted = false;
//------------------------
//-  Bean
//------------------------
    public List<Integer> getIdList() {
        // A read-only view of the live ids, not a copy, so it reflects later changes to this list.
        return idList.asList();
    }

    /**
     * Replaces the contents. Repeated ids in the input keep only their first position, so [4,2,4]
     * becomes [4,2].
     */
    public void setIdList(List<Integer> idList) {
        this.idList.clear();
        this.idList.addAll(idList);
    }
//------------------------
//-  List
//------------------------
    public void add(int index, Object element) {
        // element must be an Account. Any other type fails the cast with ClassCastException.
        Account account = (Account) element;
        this.add(index, account.getId());
    }

    /**
     * Nulls are ignored. Only Account and Integer are accepted, and any other type throws
     * IllegalArgumentException.
     */
    public boolean add(Object o) {
        if (o == null)
            return false;

        if(o instanceof Account)
            return add((Account)o);

        if(o instanceof Integer)
            return add(((Integer)o).intValue());

        throw new IllegalArgumentException("cannot convert " + o.getClass() + " into an account");
    }

    public boolean add(Account account) {
        if (account == null)
            return false;

        return add(account.getId(), false);
    }

    public boolean add(int accountId) {
        return add(accountId, false);
    }

    /**
     * With checking on, this rejects id 0, ids the manager cannot resolve, and ids whose lookup
     * throws. Each returns false rather than throwing. Without checking, any int is stored.
     */
    public boolean add(int accountId, boolean checkAccountId) {
        if (checkAccountId == true) {

            if (accountId == 0) {
                if (log.isTraceEnabled())
                    log.trace("accountId=0 is invalid accountId. check the logic.", new Throwable());
                return false;
            }

            try {
                if (getAccountManager().getAccountInstance(accountId) == null) {
                    log.warn("invalid account Id:" + accountId);
                    return false;
                }
            } catch (Exception e) {
                log.error("invalid account Id:" + accountId, e);
                return false;
            }
        }

        // Returns false for an id already present, so a repeated add never changes order.
        if (idList.contains(accountId) == false) {
            return idList.add(accountId);
        } else {
            return false;
        }
    }

    /**
     * An id already present is silently ignored, and its position stays where it was.
     */
    public void add(int index, int accountId) {
        Integer aid = accountId;
        if (idList.contains(aid) == false) {
            idList.add(index, aid);
        }
    }

    /**
     * Other AccountLists take the id-copy path. Any other collection goes element by element
     * through add(Object), where nulls are skipped and unsupported types throw partway through.
     */
    public boolean addAll(Collection c) {
        if (c == null)
            return false;

        if (c instanceof AccountList)
            return addAll((AccountList)c);

        boolean added = false;
        for (Object o : c) {
            added |= this.add(o);
        }
        return added;
    }

    public boolean addAll(AccountList addList) {
        if (addList == null)
            return false;

        boolean added = false;
        for (int i = 0; i < addList.size(); i++) {
            Integer aid = (Integer)addList.idList.get(i);

            if (idList.contains(aid) == false) {
                idList.add(aid);
                added = true;
            }
        }

        return added;
    }

    /**
     * c must be an AccountList. New ids are inserted one after another from index on, and repeated
     * ones are skipped without moving the insert point. Example: [1,2] with [3,1,4] at index 1
     * gives [1,3,4,2].
     */
    public boolean addAll(int index, Collection c) {
        if (c == null)
            return false;

        AccountList addList = (AccountList)c;
        boolean added = false;
        for (int i = 0; i < addList.size(); i++) {
            Integer aid = (Integer)addList.idList.get(i);

            if (idList.contains(aid) == false) {
                idList.add(index++, aid);
                added = true;
            }
        }

        return added;
    }

    public boolean addAllInstances(Collection<Account> c) {
        if (c == null)
            return false;

        boolean added = false;
        // The contains check runs first so that a present account does not count as added. Null
        // accounts yield false on both calls.
        for (Account account : c)
            if (this.contains(account) == false)
                added |= this.add(account);

        return added;
    }

    /**
     * A non-Integer argument is cast to Account, so other types throw ClassCastException.
     */
    public boolean contains(Object o) {
        if (o == null)
            return false;

        if (o instanceof Integer)
            return contains(((Integer)o).intValue());

        return contains(((Account)o).getId());
    }

    /**
     * True when the account's own id is here or any id from its superordinate list (depth 0) is
     * here. A failed lookup of superiors gives false.
     */
    public boolean indirectlyContainsAccount(Account account) {
        if (account == null)
            return false;

        if (this.contains(account.getId()))
            return true;

        try {
            AccountList sup = account.getSuperordinateAccountList(0);
            return this.containsAny(sup);
        } catch (Exception e) {
            log.error("failed to get superOrdinateAccountList", e);
            return false;
        }
    }

    public boolean contains(int accountId) {
        return idList.contains(accountId);
    }

    /**
     * c must be an AccountList. Order is ignored.
     */
    public boolean containsAll(Collection c) {
        AccountList cmpList = (AccountList)c;
        return idList.containsAll(cmpList.idList);
    }

    public boolean containsAny(AccountList c) {
        if (c != null)
            for (Object aid : c.idList)
                if (idList.contains(aid))
                    return true;
        return false;
    }

    public Object get(int index) {
        return getAccount(index);
    }

    /**
     * Returns null, after logging, on any failure, including an out-of-range index or a lookup
     * error.
     */
    public Account getAccount(int index) {
        try {
            Integer id = (Integer)idList.get(index);
            return getAccountManager().getAccountInstance(id);
        } catch (Exception e) {
            log.warn("failed to get account", e);
            return null;
        }
    }

    /**
     * The position of the id in stored order, or -1 when it is absent.
     */
    public int indexOfId(int accountId) {
        return idList.indexOf(accountId);
    }

    public int indexOf(Object o) {
        Account account = (Account)o;
        return indexOfId(account.getId());
    }

    public boolean isEmpty() {
        return idList.isEmpty();
    }

    /**
     * Builds a new list each call. Ids with no account instance are skipped, so its size can be
     * smaller than size(). Unless sorted is set, it is reordered by Account's natural order. Any
     * exception yields an empty list, and is logged only when trace is enabled.
     */
    public List<Account> getObjectList() {
        try {
            List<Account> objectList = new ArrayList<Account>(idList.size());

            for (Integer accountId : (List<Integer>)getIdList()) {
                Account account = getAccountManager().getAccountInstance(accountId);
                if (account != null)
                    objectList.add(account);
            }

            if (!sorted) Collections.sort(objectList);
            return objectList;
        } catch (Exception e) {
            if (log.isTraceEnabled()) log.error(e.getMessage(), e);
            return new ArrayList<Account>(0);
        }
    }

    /**
     * Same as getObjectList, but accounts whose type is 7 are also left out.
     */
    public List<Account> getObjectListStrict() {
        try {
            List<Account> objectList = new ArrayList<Account>(idList.size());

            for (Integer accountId : (List<Integer>)getIdList()) {
                Account account = getAccountManager().getAccountInstance(accountId);
                if (account != null && account.getType() != 7)
                    objectList.add(account);
            }

            if (!sorted) Collections.sort(objectList);
            return objectList;
        } catch (Exception e) {
            if (log.isTraceEnabled()) log.error(e.getMessage(), e);
            return new ArrayList<Account>(0);
        }
    }

    /**
     * Iterates a snapshot of resolved accounts, so Iterator.remove changes only the snapshot, and
     * the order may differ from stored id order.
     */
    public Iterator<Account> iterator() {
    	return getObjectList().iterator();
    }

    public int lastIndexOfId(int accountId) {
        // Ids are unique, so the first match is also the last.
        return idList.indexOf(accountId);
    }

    public int lastIndexOf(Object o) {
        Account account = (Account)o;
        return lastIndexOfId(account.getId());
    }

    public ListIterator<Account> listIterator() {
        return getObjectList().listIterator();
    }

    public ListIterator<Account> listIterator(int index) {
        return getObjectList().listIterator(index);
    }

    public Object remove(int index) {
        // The id is removed even if the account lookup that follows fails. In that case null is
        // returned.
        Integer prevId = (Integer)idList.remove(index);
        if (prevId != null) {
            try {
                return getAccountManager().getAccountInstance(prevId);
            } catch (Exception e) {
                if (log.isTraceEnabled()) log.error(e.getMessage(), e);
                return null;
            }
        } else {
            return null;
        }
    }

    public boolean remove(Object o) {
        Account account = (Account)o;
        return removeId(account.getId());
    }

    public boolean removeAll(Collection c) {
        // c must be an AccountList. The return is true if at least one id was removed.
        AccountList accountList = (AccountList)c;
        return idList.removeAll(accountList.getIdList());
    }

    public boolean retainAll(Collection c) {
        // A null collection is treated as empty, so all ids are dropped. The return is true only
        // if something was removed.
        if (c == null) {
            if (idList.isEmpty()) {
            	return false;
            } else {
                idList.clear();
                return true;
            }
        } else {
            AccountList accountList = (AccountList)c;
            return idList.retainAll(accountList.getIdList());
        }
    }

    /**
     * Appends ids from c that are not yet present, keeping their order from c. A null c changes
     * nothing and returns false.
     */
    public boolean merge(AccountList c) {
        boolean changed = false;
        if (c != null) {
            changed = idList.addAll(c.idList);
        }
        return changed;
    }

    public boolean removeId(int accountId) {
        Integer iid = accountId;
        boolean ret = idList.remove(iid);
        return ret;
    }

    /**
     * Replaces the id at index through setId and returns the previous account. Any failure, such
     * as a non-Account element, yields null.
     */
    public Object set(int index, Object element) {
        try {
            Account account = (Account)element;
            int newId = account.getId();
            int oldId = setId(index, newId);
            return getAccountManager().getAccountInstance(oldId);
        } catch (Exception e) {
            return null;
        }
    }

    public int size() {
        return idList.size();
    }

    /**
     * Returns a new list holding a copy of the ids in [fromIndex, toIndex), not a view, so changes
     * to either list don't reach the other.
     */
    public AccountList subList(int fromIndex, int toIndex) {
        AccountList subList = getAccountManager().createAccountList();
        subList.idList.addAll(idList.asList().subList(fromIndex, toIndex));
        return subList;
    }

    /**
     * page counts from 0. Example: size 25, page 2, num 10 gives fromIndex 20 and toIndex 30,
     * which is clipped to 25, so 5 ids come back. A page past the end gives an empty list.
     */
    public AccountList pagedList(int page, int num) {
        int fromIndex = page * num;

        if(fromIndex >= this.size())
            return getAccountManager().createAccountList();

        int toIndex = fromIndex + num;
        if(toIndex > this.size())
            toIndex = this.size();
        
        AccountList sl = subList(fromIndex, toIndex);
        // Marked sorted so the page keeps the order it was cut from instead of being re-sorted by
        // getObjectList.
        sl.setSorted(true);
        return sl;
    }

    /**
     * Holds resolved accounts, not ids, in getObjectList order.
     */
    public Object[] toArray() {
        return getObjectList().toArray();
    }

    public Object[] toArray(Object[] a) {
        return getObjectList().toArray(a);
    }
//------------------------
//-  Create
//------------------------
    public AccountList() {
    }

    public AccountList(String strIdList) {
        this(strIdList, false);
    }

    /**
     * strIdList must be non-null. Entries are split on commas and trimmed, and non-numeric entries
     * are skipped. Example: "3, x ,5" gives [3,5]. An empty string splits to one empty entry,
     * which fails parsing, so the list stays empty. checkMid is passed through as add's validation
     * flag.
     */
    public AccountList(String strIdList, boolean checkMid) {
        String[] idarray = strIdList.trim().split(",");
        for (String element : idarray) {
            String strId = element.trim();
            try {
                int accountId= Integer.parseInt(strId);
                try {
                    add(accountId, checkMid);
                } catch (Exception e) {
                    log.error(null, e);
                }
            } catch (NumberFormatException e) {
                if (log.isTraceEnabled()) log.trace("strIdList contains invalid number format string, '" + strId + "'");
            }
        }
    }

    public AccountList(int[] idList) {
        this(idList, false);
    }

    /**
     * Array order is kept, and repeated values are stored once.
     */
    public AccountList(int[] idList, boolean checkMid) {
        for (int element : idList) {
            this.add(element, checkMid);
        }
    }

    /**
     * Loads the live rows of ownerId from tableName and wraps any SQLException in DAOException.
     */
    public AccountList(DatabaseSession db, String tableName, long ownerId) throws DAOException {
        try {
            loadFromDatabase(this, db, tableName, ownerId);
        } catch (SQLException sqle) {
            throw new DAOException(sqle);
        }
    }

    /**
     * Null elements are skipped. After all are added, ids with no account instance are purged, so
     * the list holds only resolvable accounts.
     */
    public AccountList(List<?> l) {
        if (l == null) return;

        for (Object a : l) {
            if (a != null) add(a);
        }

        purgeInvalidAccount();
    }
//------------------------
//-  Database
//------------------------
    private synchronized static void loadFromDatabase(AccountList accountList, DatabaseSession db, String tableName, long ownerId) throws SQLException {
        Stopwatch sw = Stopwatch.createStarted();
        accountList.clear();
        
        String sql = "SELECT ACCOUNT_ID FROM " + tableName + " WHERE OWNER_ID=? AND DEL_FLAG=0";
        try {
            List<Integer> accountIds = 
                    new DatabaseSessionQueryRunner(db).query(sql, ImprovedScalarListHandler.integerListHandler, ownerId);
                    // setIdList collapses repeated ACCOUNT_ID values and keeps the order in which
                    // the query returned them.
                    accountList.setIdList(accountIds);
        } catch (SQLException e) {
            log.error("failed to load AccountList from '" + tableName + "'", e);
            throw e;
        } finally {
            if (log.isTraceEnabled()) {
                log.trace(String.format("#loadFromDatabase(tableName='%s', ownerId=%d) took %d[ms]", 
                        tableName, ownerId, sw.elapsed(TimeUnit.MILLISECONDS)));
            }
        }
    }

    public static AccountList loadFromDatabase(String tableName, long ownerId) throws SQLException {
        // The session is opened here and closed when the try block ends, whether the load succeeds
        // or throws.
        try (DatabaseSession db = Application.getHibikiApplication().getDatabaseSession()) {
            AccountList result = new AccountList();
            loadFromDatabase(result, db, tableName, ownerId);
            return result;
        }
    }

    private static TableDefinition getDatabaseTableDefinition(String tableName) {
        TableDefinition tbl = new TableDefinition(tableName);

        tbl.addColumn("OWNER_ID",      "NUMBER(18)", false);
        tbl.addColumn("ACCOUNT_ID",    "NUMBER(10)", false);
        tbl.addColumn("PRIMARY_FLAG",  "NUMBER(1)",  false, 0);
        tbl.addCommonColumns();

        // The key on (OWNER_ID, ACCOUNT_ID) allows each id once per owner, in line with the
        // duplicate-free list.
        tbl.setPrimaryKey(new String[]{"OWNER_ID", "ACCOUNT_ID"});

        return tbl;
    }

    private static void addDatabaseTableIndexes(TableDefinition tbl) throws Exception{
        TableUtils.requireIndex(tbl, "ACCOUNT_ID", TableUtils.getIndexName(tbl.getName(), 1));
    }

    /**
     * Ensures the table exists first, then the index on ACCOUNT_ID, because the index needs the
     * table.
     */
    public static void requireDatabaseTable(String tableName) throws Exception {
        TableDefinition tbl = getDatabaseTableDefinition(tableName);
        TableUtils.requireTable(tbl);
        addDatabaseTableIndexes(tbl);
    }

    /**
     * Replaces all rows of ownerId: a hard delete of every existing row, including ones with
     * DEL_FLAG=1, then one insert per id.
     */
    public synchronized static void saveToDatabase(AccountList accountList, Connection conn, String tableName, 
                                                   long ownerId, Account updAccount) throws SQLException {
        if(accountList == null) return;
        
        Stopwatch sw = Stopwatch.createStarted();
        // This mutates the caller's list too: ids with no account instance are removed from it
        // before saving.
        accountList.purgeInvalidAccount();

        String now = DateUtil.serializeDate(new Date());

        try {
            String sql = "DELETE FROM " + tableName + " WHERE OWNER_ID=?";
            DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner();
            q.update(conn, sql, ownerId);
        
            sql = "INSERT INTO " + tableName
                    + "(OWNER_ID,ACCOUNT_ID,PRIMARY_FLAG,UPD_ACCOUNT,UPD_DATE,REG_ACCOUNT,REG_DATE)"
                    + " VALUES(?,?,?,?,?,?,?)";

            for (Integer accountId : (List<Integer>)accountList.getIdList()) {
                // A null updAccount records 0 as both updater and registrant. Every row shares one
                // timestamp taken before the delete.
                int updAccountId = (updAccount != null ? updAccount.getId() : 0);
                q.update(conn, sql, new Object[] { ownerId,
                                                   accountId,
                                                   0,
                                                   updAccountId,
                                                   now,
                                                   updAccountId,
                                                   now });
            }
        } catch (SQLException e) {
            log.error("failed to save AccountList to '" + tableName + "'", e);
            throw e;
        } finally {
            if (log.isTraceEnabled()) 
                log.trace("#saveToDatabase() took " + sw.elapsed(TimeUnit.MILLISECONDS) + "[ms]");
        }
    }

    /**
     * A logical delete: rows stay but get DEL_FLAG=1, so loadFromDatabase and loadOwnerIds no
     * longer see them. updAccount is not used.
     */
    public static void deleteDatabase(Connection conn, String tableName, 
                                      long ownerId, Account updAccount) throws SQLException {
        String sql = "UPDATE " + tableName + " SET DEL_FLAG=1 WHERE OWNER_ID=?";
        new DatabaseSessionQueryRunner().update(conn, sql, ownerId);
    }

    /**
     * Physically removes every row of ownerId, whatever its DEL_FLAG.
     */
    public static void purgeDatabase(Connection conn, String tableName, long ownerId) throws SQLException { 
        String sql = "DELETE FROM " + tableName + " WHERE OWNER_ID=?";
        new DatabaseSessionQueryRunner().update(conn, sql, ownerId);
    }

//------------------------
//-  Util
//------------------------
    public void clear() {
        synchronized (this) {
            idList.clear();
        }
    }
    
    /**
     * Returns a new list of ids whose accounts have exactly this type, in stored order. Ids that
     * fail lookup are skipped, and the error is logged only at trace.
     */
    public AccountList filteredList(int type) {
        AccountList result = getAccountManager().createAccountList();
        for(Integer accountId : getIdList()) {
            try {
                Account account = getAccountManager().getAccountInstance(accountId);
                if(account != null && account.getType() == type) {
                    result.add(account);
                }
            } catch(Exception e) {
                if(log.isTraceEnabled()) {
                    log.trace(e.getMessage());
                }
            }
        }
        return result;
    }
    
    @Deprecated
    public List<Integer> getList(int type) {
        return filteredList(type).getIdList();
    }

    /**
     * Accounts of type 2.
     */
    public AccountList getGroupAccountList() {
        return filteredList(2);
    }
    
    @Deprecated
    public List<Integer> getGroupList() {
        if(log.isTraceEnabled()) {
            log.trace("#getGroupList() has been deprecated.");
        }
        return getGroupAccountList().getIdList();
    }

    /**
     * Accounts of type 1.
     */
    public AccountList getUserAccountList() {
        return filteredList(1);
    }
    
    @Deprecated
    public List<Integer> getUserList() {
        if(log.isTraceEnabled()) {
            log.trace("#getUserList() has been deprecated.");
        }
        return getUserAccountList().getIdList();
    }

    /**
     * Copies ids in order through add(Object)'s Integer path. The sorted flag is not carried over,
     * so callers that need it, as compareTo does, copy it themselves.
     */
    @Override
    public AccountList clone() {
        AccountList clone = getAccountManager().createAccountList();
        clone.addAll(this.getIdList());
        return clone;
    }

    /**
     * Compares ids as sets, so [1,2] equals [2,1].
     */
    @Override
    public boolean equals(Object obj) {
        if ((obj == null) || !(obj instanceof AccountList)) {
            return false;
        } else {
            AccountList cmp = (AccountList)obj;
            return SetUtils.isEqualSet(idList, cmp.idList);
        }
    }

    @Override
    public int hashCode() {
        // Delegates to the id set, so lists with the same ids in any order give the same value.
        return idList.hashCode();
    }

    /**
     * The same set comparison as equals. cmp must be non-null.
     */
    public boolean equalsWithoutPrimaryAccount(AccountList cmp) {
        return (SetUtils.isEqualSet(idList, cmp.idList));
    }

    /**
     * Writes ids in stored order, joined by commas without spaces, e.g. "3,5,8". That form is what
     * the String constructor parses back.
     */
    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        for (Object accountId : idList) {
            if (buf.length() > 0)
                buf.append(",");
            buf.append((Integer)accountId);
        }
        return buf.toString();
    }

    /**
     * A separate unordered copy, so later changes on either side don't affect the other.
     */
    public Set<Integer> getIdSet() {
        return new HashSet<Integer>(getIdList());
    }

    /**
     * Clears first, so a null collection leaves the list empty.
     */
    public void setIdSet(Collection<Integer> c) {
        clear();
        if (c == null)
            return;
        addAll(c);
    }

    /**
     * Throws for an out-of-range index rather than returning 0.
     */
    public int getId(int index) {
        Integer idObj = (Integer)idList.get(index);
        if (idObj != null) {
            return (int)idObj;
        } else {
            return 0;
        }
    }

    /**
     * Rebuilds the set from a copy because ListOrderedSet cannot replace an element in place. An
     * index at or past the end appends and returns 0. If id already sits elsewhere, the later copy
     * collapses. Example: [5,6,7] with setId(2,5) gives [5,6] and returns 7.
     */
    public int setId(int index, int id) {
        Integer oldId = null;

        ArrayList<Integer> temp = new ArrayList<Integer>();
        temp.addAll(idList);
        if (temp.size() <= index) {
            temp.add(new Integer(id));
        } else {
            oldId = temp.get(index);
            temp.set(index, id);
        }

        idList.clear();
        idList.addAll(temp);

        return  oldId == null ? 0 : oldId;
    }

    /**
     * Both indexes must be valid. Ids are unique, so swapping within the copy cannot create a
     * duplicate that would be lost on rebuild.
     */
    public void swapId(int index0, int index1) {
        Integer id0 = (Integer)idList.get(index0);
        Integer id1 = (Integer)idList.get(index1);

        ArrayList<Integer> temp = new ArrayList<Integer>();
        temp.addAll(idList);
        temp.set(index1, id0);
        temp.set(index0, id1);

        idList.clear();
        idList.addAll(temp);
    }
//------------------------
//-  Utils
//------------------------
//--- Owner Enumeration
    public static List<Long> enumerateOwnerId(DatabaseSession db, String tableName, int accountId)
            throws Exception {
        // Results are cached in the per-request value map under the key "tableName accountId".
        // When no map is available, every call queries the database.
        String cacheName = String.format("%s#enumerateOwnerId", AccountList.class.getName());
        String cacheKey = null;

        Map<String, List<Long>> map =
                InRequestCacheUtil.getValueMap(cacheName);

        if (map != null) {
            cacheKey = String.format("%s %d", tableName, accountId);
            if (map.containsKey(cacheKey)) {
                return map.get(cacheKey);
            }
        }

        List<Long> ownerIds = loadOwnerIds(db, tableName, accountId);

        if (map != null) {
            // The same List instance is handed to every later caller in the request, so changes by
            // one caller are seen by the others.
            map.put(cacheKey, ownerIds);
        }
        return ownerIds;
    }

    /**
     * Reads only rows with DEL_FLAG=0.
     */
    private static List<Long> loadOwnerIds(DatabaseSession db, String tableName, int accountId) throws SQLException {
        Stopwatch sw = Stopwatch.createStarted();
        try {
            String sql = "SELECT OWNER_ID FROM " + tableName + " WHERE ACCOUNT_ID=? AND DEL_FLAG=0";
            return new DatabaseSessionQueryRunner(db).query(sql, ImprovedScalarListHandler.longListHandler, accountId);
        } finally {
            if (log.isTraceEnabled()) 
                log.trace("#enumerateOwnerId() took " + sw.elapsed(TimeUnit.MILLISECONDS) + "[ms]");
        }
    }

    public static List<Long> enumerateOwnerId(DatabaseSession db, String tableName, 
                                              AccountList groupAccountList) throws SQLException {
        String cacheName = String.format("%s#enumerateOwnerId", AccountList.class.getName());
        String cacheKey = null;

        Map<String, List<Long>> map = InRequestCacheUtil.getValueMap(cacheName);

        if (map != null) {
            // The key lists the ids in ascending order, so the same ids in any order
            // hit the same entry.
            String ids = new TreeSet<Integer>(groupAccountList.getIdList()).toString();

            cacheKey = String.format("%s %s", tableName, ids);
            if (map.containsKey(cacheKey)) return map.get(cacheKey);
        }

        // A cache miss queries once for all ids in the group list together.
        List<Long> ownerIds = loadOwnerIds(db, tableName, groupAccountList);

        if (map != null) map.put(cacheKey, ownerIds);
        return ownerIds;
    }

    private static List<Long> loadOwnerIds(DatabaseSession db, String tableName, 
            AccountList accountList) throws SQLException {
        
        Stopwatch sw = Stopwatch.createStarted();
        try {
            DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
            StringBuilder sql = new StringBuilder(100);
            sql.append("SELECT OWNER_ID FROM ");
            sql.append(tableName);
            sql.append(" WHERE ");

            List<Object> binds = new ArrayList<>();
            // WhereinClipper appends the ACCOUNT_ID condition for the ids to sql and their values
            // to binds, which are then passed positionally to the query.
            WhereinClipper.singleton.makeSQL(accountList.getIdList(), "ACCOUNT_ID", sql, binds);
    
            sql.append(" AND DEL_FLAG = 0");

            // There is no DISTINCT, so an owner holding several of the ids appears once per
            // matching row.
            return q.query(sql.toString(), ImprovedScalarListHandler.longListHandler, binds.toArray());
        } finally {
            if (log.isTraceEnabled()) 
                log.trace("#enumerateOwnerId() took " + sw.elapsed(TimeUnit.MILLISECONDS) + "[ms]");
        }
    }

//--- Purge invalid accounts
    public void purgeInvalidAccount() {
        // Builds a new set and swaps it in, keeping the stored order. Ids whose lookup throws are
        // dropped along with ids that resolve to null.
        ListOrderedSet newList = new ListOrderedSet();

        for (Integer id : (List<Integer>)getIdList()) {
            try {
                Account account = getAccountManager().getAccountInstance(id);
                if (account != null)
                    newList.add(id);
            } catch (Exception e) {
                log.warn("error trying to validate account " + id, e);
            }
        }

        this.idList = newList;
    }

    /**
     * Also drops accounts whose type is 7.
     */
    public void purgeInvalidAccountStrict() {
        ListOrderedSet newList = new ListOrderedSet();

        for (Integer id : (List<Integer>)getIdList()) {
            try {
                Account account = getAccountManager().getAccountInstance(id);
                if (account != null && account.getType() != 7)
                    newList.add(id);
            } catch (Exception e) {
                log.warn("error trying to validate account " + id, e);
            }
        }

        this.idList = newList;
    }

    /**
     * Keeps only accounts whose status is 0. Lookup failures are logged without the exception and
     * their ids dropped.
     */
    public void purgeAbnormalAccount() {
        ListOrderedSet newList = new ListOrderedSet();

        for (Integer id : (List<Integer>)getIdList()) {
            try {
                Account account = getAccountManager().getAccountInstance(id);
                if (account != null 
                        && account.getStatus() == 0) {
                    newList.add(id);
                }
            } catch (Exception e) {
                log.warn("error trying to check account " + id);
            }
        }

        this.idList = newList;
    }

//-- InsuiteAccount Only processing methods
    public AccountList getDirectorySubAccount(Account viewer) {
        // Delegates to the Insuite manager found by getInsuiteAccountManager, passing this list
        // and the viewer.
        return getInsuiteAccountManager().getDirectorySubAccount(this, viewer);
    }

    public AccountList getDirectorySubAccountWithGroups(Account viewer) {
        return getInsuiteAccountManager().getDirectorySubAccountWithGroups(this, viewer);
    }

    public void setSorted(boolean sorted) {
        this.sorted = sorted;
    }

    public boolean isSorted() {
        return this.sorted;
    }
//------------------------
//-  Utils(Organization)
//------------------------
    public AccountList getSuperordinateAccounts(int depth) {
        AccountManager am = getAccountManager();
        AccountList result = am.createAccountList();

        for (Integer mid : getIdList()) {
            // skip accounts already collected
            if (!result.add(mid))
                continue;

            try {
                // An id with no account instance throws here. The exception is logged and the id's
                // superiors are skipped, but the id stays in the result.
                AccountList supers = am.getAccountInstance(mid).getSuperordinateAccountList(depth);
                for (Integer element : supers.getIdList()) {
                    result.add(element);
                }
            } catch (Exception e) {
                log.error("failed to get supers for mid=" + mid, e);
            }
        }

        return result;
    }
//------------------------
//-  Compare(Same)
//------------------------
    public static boolean isSame(AccountList accountList1, AccountList accountList2) {
        if (accountList1 == accountList2)    return true;

        if (  (accountList1 == null) 
           || (accountList1.getIdList().isEmpty())) {

            if (  (accountList2 != null)
               && (!accountList2.getIdList().isEmpty()) ) {
                return false;
            } else {
                return true;
            }
        } else { 
            if (  (accountList2 == null) 
               || (accountList2.getIdList().isEmpty())) {
                return false;
            }
        }

        List<Integer> list1 = accountList1.getIdList();
        List<Integer> list2 = accountList2.getIdList();

        if (list1.containsAll(list2) && list2.containsAll(list1)) {
            return true;
        } else {
            return false;
        }
    }
//------------------------
//-  Compare(Comparator)
//------------------------
    public int compareTo(Object o) {
        if (o instanceof AccountList) {
            AccountList cmp = (AccountList)o;

            if (isSame(this, cmp))     return 0;

            if ((this.size() == 0) && cmp.size() == 0) {
                return 0;
            } else if (this.size() == 0) {
                return -1;
            } else if (cmp.size() == 0) {
                return 1;
            }

            // Works on clones so that purging and sorting don't touch either compared list. The
            // sorted flag is copied so that a list already marked sorted keeps its stored order.
            AccountList self = this.clone();
            self.setSorted(this.isSorted());
            AccountList other = cmp.clone();
            other.setSorted(cmp.isSorted());
            other.purgeInvalidAccount();
            sort(other, true);
            self.purgeInvalidAccount();
            sort(self, true);
            cmp = other;

            // Walks by position over resolved accounts. Example: A<B<C with [A,B] against [A,B,C]
            // ties at both positions, then returns -1 because self is shorter.
            int l = self.size();
            int c = 0;
            for (int idx = 0; idx < l; idx++) {
                Account a1 = null;
                Account a2 = null;

                if (idx < self.size())   a1 = self.getAccount(idx);
                // A missing or unresolvable account on the other side makes this list compare
                // greater.
                if (idx < cmp.size())   a2 = cmp.getAccount(idx);

                // a1 = null, a2 = null  -> 0
                // a1 = null, a2 know    -> -1(asc)
                // a1 know,   a2 = null  -> 1(asc)
                if (a1 == null && a2 == null) {
                    return 0;
                } else if (a1 == null) {
                    return -1;
                } else if (a2 == null) {
                    return 1;
                }

                c = a1.compareTo(a2);
                if (c != 0) return c;
            }

            if (l < cmp.size()) {
                return -1;
            } else {
                return 0;
            }

        } else {
            // Any non-AccountList, including null, compares as smaller than this list.
            log.warn((o != null ? o.getClass().getName() : "null") + " is not compatible type.");
            return 1;
        }
    }

    /**
     * order true gives ascending Account order and false descending. A list already marked sorted
     * is returned unchanged. Otherwise ids that cannot be resolved are dropped, because the list
     * is rebuilt from resolved accounts.
     */
    public static AccountList sort(AccountList target, boolean order) {
        if (target == null)  return null;
        if (target.isSorted())  return target;

        List<Account> objList = target.getObjectList();
        Collections.sort(objList);
        if (!order) Collections.reverse(objList);

        target.clear();
        // Refills by adding each Account, which stores its id, in the new order. The flag is then
        // set so later reads keep that order.
        target.addAll(objList);
        target.setSorted(true);

        return target;
    }

    /**
     * Fetched from the application on every call, not stored, and subclasses may supply another
     * manager.
     */
    protected AccountManager getAccountManager() {
        return Application.getHibikiApplication().getAccountManager();
    }

    /**
     * Looks first at the application's manager, then inside an aggregate manager for the first
     * Insuite one. If neither holds one, it creates a new InsuiteAccountManager.
     */
    private InsuiteAccountManager getInsuiteAccountManager() {
        AccountManager acm = Application.getHibikiApplication().getAccountManager();
        if (acm instanceof InsuiteAccountManager)
            return (InsuiteAccountManager)acm;

        if (acm instanceof AggregateAccountManager)
            for (AccountManager am : ((AggregateAccountManager)acm).getAccountManagers())
                if (am instanceof InsuiteAccountManager)
                    return (InsuiteAccountManager)am;

        return new InsuiteAccountManager();
    }

  /**
   * Only logs a warning. The list is not changed.
   */
  @Deprecated
  public void setPrimaryAccountId(int accountId) {
      log.warn("This method AccountList.setPrimaryAccountId(Integer) is deprecated.");
  }

}
