/*
 * Hands out ConnectionImpl objects bound to this factory and tracks active connections in a set
 * guarded by the factory's lock. Connections join and leave that set only through addToActiveList
 * and removeFromActiveList. terminate stops every connection that is in the set at the time it
 * runs.
 */
package jp.co.fenritia.insuite.mq;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ConnectionFactoryImpl implements ConnectionFactory {

    private static Log log = LogFactory.getLog(ConnectionFactoryImpl.class);
    /** コネクションリスト */
    private final Set<ConnectionImpl> activeConnectionSet = new HashSet();

    /**
     * The protected constructor limits creation to this package and to subclasses.
     */
    protected ConnectionFactoryImpl() {
    }

    /**
     * Delegates with null user name and password.
     */
    public Connection createConnection() throws JMSException {
        // 生成
        return createConnection(null, null);
    }

    public Connection createConnection(String userName, String password) throws JMSException {
        // A new connection is only created and configured here; this method does not add it to the
        // active set.
        ConnectionImpl connection = new ConnectionImpl(this);
        connection.setUserName(userName);
        connection.setPassword(password);

        return connection;
    }

    /**
     * Adding a connection that is already present leaves the set unchanged.
     */
    protected synchronized void addToActiveList(ConnectionImpl connection) {
        if (!activeConnectionSet.contains(connection)) {
            activeConnectionSet.add(connection);
        }
    }

    protected synchronized void removeFromActiveList(ConnectionImpl connection) {
        activeConnectionSet.remove(connection);
    }

    protected synchronized void terminate() {
        // The set is copied first so the loop does not run over the live set, since
        // removeFromActiveList can be reached reentrantly on this thread while the lock is held.
        List<ConnectionImpl> terminateList = new ArrayList();
        Iterator<ConnectionImpl> itr = activeConnectionSet.iterator();
        while (itr.hasNext()) {
            terminateList.add(itr.next());
        }

        for (int i = 0; i < terminateList.size(); i++) {
            ConnectionImpl connection = terminateList.get(i);
            try {
                connection.stop();
            } catch (JMSException e) {
                // A failure to stop one connection is logged, and the remaining connections are
                // still stopped.
                log.error("failed to stop connection " + connection, e);
            }
        }
    }

}
