/*
 * Defines a store of Event objects that has an init and terminate lifecycle and exposes its events
 * as a raw Map. Lookups by id, by account, or by a type and param pair each take a
 * DatabaseSession, so callers must supply an open session.
 */
package jp.co.fenritia.insuite.event;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

public interface EventBucket {
    /**
     * init and terminate bracket the store's use.
     */
    public void init();

    public void terminate();

    public Map getEventMap();

    public Event findById(DatabaseSession dbsession, long id) throws Exception;

    public Collection<Event> findByAccount(DatabaseSession dbsession, Account account) throws Exception;

    public Collection<Event> findEventSetByParam(DatabaseSession dbsession, String param, int type) throws Exception;

    /**
     * This overload identifies the account by an int; the next one takes the account as a String.
     */
    public List<Event> findEventsByTypeAndParam(DatabaseSession dbsession, int type, String param, int account)
            throws Exception;

    public List<Event> findEventsByTypeAndParam(DatabaseSession dbsession, int type, String param, String account)
            throws Exception;

    public long findParam1ByEventId(DatabaseSession dbsession, long id) throws Exception;
}
