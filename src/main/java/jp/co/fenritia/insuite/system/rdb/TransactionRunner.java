package jp.co.fenritia.insuite.system.rdb;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Convenience class for running a series of sql update statements in an RDB transaction. All the statements in
 * updateAtomically() should execute or they will be rolled back
 */
public class TransactionRunner 
      extends DatabaseSessionQueryRunner {

    public TransactionRunner( DatabaseSession db ) {
        super(db);
    }


    /**
     * Convenience method for running a series of sql update statements in a transaction that will either commit all the
     * statements or roll back if there's an error.
     * @throws java.sql.SQLException
     */
    public void updateAtomically( List<SqlUpdateStatement> updates )
          throws SQLException {
        if ( updates == null || updates.isEmpty() ) {
            return;
        }
        
        Connection connection = prepareConnection();
        // With auto-commit already off, the statements join the caller's open transaction, and
        // nothing is committed, rolled back or closed here.
        if ( !connection.getAutoCommit() ) {
            // user is probably handling transaction themself
            for ( SqlUpdateStatement statement : updates ) {
                statement.runUpdate(this,connection);
            }
        } else {
            try {
                // Auto-commit is switched off so the whole list commits, or rolls back, as one
                // unit.
                connection.setAutoCommit(false);
                for ( SqlUpdateStatement statement : updates ) {
                    statement.runUpdate(this,connection);
                }

                connection.commit();
            } catch ( SQLException e ) {
                connection.rollback();
                throw e;
            } catch ( Exception e ) {
                // Runtime failures also roll back; they are rethrown as SQLException carrying only
                // the message text, not the cause.
                connection.rollback();
                throw new SQLException("unexpected runtime exception during transaction: " + e);
            } finally {
                // Auto-commit is restored before close; a failure while restoring it is ignored so
                // that close still runs.
                try {
                    connection.setAutoCommit(true);
                } catch ( Exception e ) {
                    // do nothing
                }
                close(connection);
            }
        }
    }


    /**
     * Behaves like the List overload; an empty argument list does nothing.
     */
    public void updateAtomically( SqlUpdateStatement ... updates )
          throws SQLException {
        if ( updates.length == 0 ) {
            return;
        }
        
        Connection connection = prepareConnection();
        if ( !connection.getAutoCommit() ) {
            // user is probably handling transaction themself
            for ( SqlUpdateStatement statement : updates ) {
                statement.runUpdate(this,connection);
            }
        } else {
            try {
                connection.setAutoCommit(false);
                for ( SqlUpdateStatement statement : updates ) {
                    statement.runUpdate(this,connection);
                }

                connection.commit();
            } catch ( SQLException e ) {
                connection.rollback();
                throw e;
            } catch ( Exception e ) {
                connection.rollback();
                throw new SQLException("unexpected runtime exception during transaction: " + e);
            } finally {
                try {
                    connection.setAutoCommit(true);
                } catch ( Exception e ) {
                    // do nothing
                }
                close(connection);
            }
        }
    }


    /**
     * One SQL text with zero or more rows of bind values.
     */
    public static class SqlUpdateStatement {

        private final String sql;
        private final List<Object[]> bindBatch = new ArrayList<Object[]>();


        public SqlUpdateStatement( String sql ) {
            this.sql = sql;
        }


        public SqlUpdateStatement( String sql, Object[] binds ) {
            this.sql = sql;
            bindBatch.add(binds);
        }


        /**
         * Appends one bind row; after the two-argument constructor plus one call, the statement
         * runs as a batch of two.
         */
        public void addToBatch( Object[] binds ) {
            bindBatch.add(binds);
        }

        
        private static final Object[][] EMPTY = new Object[0][];


        /**
         * No rows runs the SQL once without binds, one row runs a single update, and two or more
         * rows go through batch().
         */
        private void runUpdate( DatabaseSessionQueryRunner q, Connection conn )
              throws SQLException {
            if ( bindBatch.isEmpty() ) {
                q.update(sql);
            } else if ( bindBatch.size() == 1 ) {
                // optimize the single case
                q.update(sql,bindBatch.get(0));
            } else {
                // batch operation
                q.batch(sql,bindBatch.toArray(EMPTY));
            }
        }
    }

}
