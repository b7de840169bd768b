/*
 * Reads events back from the bucket tables and turns each row into an instance of the class
 * registered for its type. Every finder first selects the matching EVENT_IDs. findAll then loads
 * each id through findById, which reads the main row, creates the mapped class, copies the columns
 * onto it and attaches the target account ids. Ids whose row is gone or whose type has no class
 * drop out, so a result can be shorter than its id list. The type map must be filled before
 * lookups find anything; init and terminate do nothing.
 */
package jp.co.fenritia.insuite.event;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.ImprovedArrayHandler;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarHandler;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarListHandler;
import jp.co.fenritia.insuite.system.utils.DateUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Events stored in TBL_HBK_EVENT_BUCKET (one row an event) and TBL_HBK_EVENT_BUCKET_TARGET (one row a
 * target account), both created by HbkTables; only rows with DEL_FLAG 0 are read. Modules put their
 * event classes into getEventMap(), keyed by the event type (Integer); a row of a type that has no
 * class is skipped. The param of the finders is PARAM1; dates are stored by DateUtil.serializeDate.
 */
public class EventBucketImpl implements EventBucket {

    private static Log log = LogFactory.getLog(EventBucketImpl.class);

    /**
     * Shared start of the per-account queries: it joins each event to its target rows and keeps
     * only live rows on both sides. Callers append AND conditions and an ORDER BY, so the string
     * must keep ending inside its WHERE clause.
     */
    private static final String BY_ACCOUNT = "SELECT E.EVENT_ID FROM TBL_HBK_EVENT_BUCKET E"
            + " JOIN TBL_HBK_EVENT_BUCKET_TARGET T ON T.EVENT_ID=E.EVENT_ID"
            + " WHERE T.TARGET_AID=? AND T.DEL_FLAG=0 AND E.DEL_FLAG=0";

    /**
     * A concurrent map, so modules can register classes while lookups read it.
     */
    private final Map<Integer, Class<? extends Event>> eventMap = new ConcurrentHashMap<Integer, Class<? extends Event>>();

    public void init() {
    }

    public void terminate() {
    }

    /**
     * Returned raw and live: anything put into it goes straight into the table that findById uses,
     * and each value must be a Class of an Event.
     */
    public Map getEventMap() {
        return eventMap;
    }

    public Event findById(DatabaseSession dbsession, long id) throws Exception {
        DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(dbsession);
        // The column order here fixes the row indexes used below: 0 type, 1 from, 2 to, 3
        // delete-after-read, 4 and 5 params, 6 update date, 7 sender.
        String[] row = q.query("SELECT EVENT_TYPE,FROM_DATE,TO_DATE,DELETE_AFTER_READ,PARAM1,PARAM2,UPD_DATE,REG_ACCOUNT"
                + " FROM TBL_HBK_EVENT_BUCKET WHERE EVENT_ID=? AND DEL_FLAG=0", ImprovedArrayHandler.stringArrayHandler, id);
        // No live row for this id gives null, which findAll drops.
        if (row == null) {
            return null;
        }
        // row[0] is parsed into the Integer key, so a non-numeric type throws
        // NumberFormatException here.
        Class<? extends Event> eventClass = eventMap.get(Integer.valueOf(row[0]));
        if (eventClass == null) {
            log.warn("no event class for type " + row[0] + ", event " + id + " ignored");
            return null;
        }
        // Needs an accessible no-argument constructor; reflection failures propagate as the
        // method's Exception.
        Event event = eventClass.newInstance();
        event.setId(id);
        event.setType(Integer.parseInt(row[0]));
        event.setStartDate(DateUtil.parseDateString(row[1]));
        event.setEndDate(DateUtil.parseDateString(row[2]));
        // DELETE_AFTER_READ may be null; in that case the event keeps whatever flag its class
        // starts with.
        if (row[3] != null) {
            event.setAutoDeleteFlag(Integer.parseInt(row[3]));
        }
        event.setParam1(row[4]);
        event.setParam2(row[5]);
        event.setUpdateDate(DateUtil.parseDateString(row[6]));
        // REG_ACCOUNT is parsed without a null check, so a null column throws
        // NumberFormatException.
        event.setSender(Integer.parseInt(row[7]));
        AccountList targets = new AccountList();
        // Only live target rows are listed, in ascending account id order.
        targets.setIdList(q.query("SELECT TARGET_AID FROM TBL_HBK_EVENT_BUCKET_TARGET WHERE EVENT_ID=? AND DEL_FLAG=0"
                + " ORDER BY TARGET_AID", ImprovedScalarListHandler.integerListHandler, id));
        event.setTargetAccountList(targets);
        return event;
    }

    public Collection<Event> findByAccount(DatabaseSession dbsession, Account account) throws Exception {
        // Only account.getId() is used; events come oldest id first.
        return findAll(dbsession, BY_ACCOUNT + " ORDER BY E.EVENT_ID", account.getId());
    }

    public Collection<Event> findEventSetByParam(DatabaseSession dbsession, String param, int type) throws Exception {
        // Matches PARAM1 as an exact string together with the type, ordered by EVENT_ID and not
        // limited to any account.
        return findAll(dbsession, "SELECT EVENT_ID FROM TBL_HBK_EVENT_BUCKET WHERE PARAM1=? AND EVENT_TYPE=? AND DEL_FLAG=0"
                + " ORDER BY EVENT_ID", param, type);
    }

    public List<Event> findEventsByTypeAndParam(DatabaseSession dbsession, int type, String param, int account)
            throws Exception {
        // The bind order must follow the SQL: the target account from BY_ACCOUNT first, then the
        // type, then the param.
        return findAll(dbsession, BY_ACCOUNT + " AND E.EVENT_TYPE=? AND E.PARAM1=? ORDER BY E.EVENT_ID", account, type, param);
    }

    /** The account id as a string. */
    public List<Event> findEventsByTypeAndParam(DatabaseSession dbsession, int type, String param, String account)
            throws Exception {
        // Parses the id text first, so a null or non-numeric string throws NumberFormatException
        // before any query runs.
        return findEventsByTypeAndParam(dbsession, type, param, Integer.parseInt(account));
    }

    /** 0 when there is no such event or it has no PARAM1. */
    public long findParam1ByEventId(DatabaseSession dbsession, long id) throws Exception {
        Long param1 = new DatabaseSessionQueryRunner(dbsession).query(
                "SELECT PARAM1 FROM TBL_HBK_EVENT_BUCKET WHERE EVENT_ID=? AND DEL_FLAG=0", ImprovedScalarHandler.longHandler, id);
        // Unboxes only after the null check; a stored 0 also returns 0, so callers cannot tell it
        // from a missing value.
        return param1 != null ? param1 : 0;
    }

    /**
     * Runs the id query with params bound in order, then issues one findById per id, each costing
     * up to two more queries; three ids take up to seven queries. Nulls are skipped and the id
     * order is kept.
     */
    private List<Event> findAll(DatabaseSession dbsession, String sql, Object... params) throws Exception {
        List<Event> events = new ArrayList<Event>();
        for (Long id : new DatabaseSessionQueryRunner(dbsession).query(sql, ImprovedScalarListHandler.longListHandler, params)) {
            Event event = findById(dbsession, id);
            if (event != null) {
                events.add(event);
            }
        }
        return events;
    }
}
