/*
 * Deprecated marker interface that adds nothing to ResultSetHandler.
 */
package jp.co.fenritia.insuite.system.rdb;

import org.apache.commons.dbutils.ResultSetHandler;

@Deprecated
public interface TypedResultSetHandler<T> extends ResultSetHandler<T> {

}
