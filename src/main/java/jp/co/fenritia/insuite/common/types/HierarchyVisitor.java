package jp.co.fenritia.insuite.common.types;

import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

/**
 * Same contract as FolderHierarchyVisitor, but nodes are untyped, each visit gets a database
 * session, and a visit may throw.
 */
public interface HierarchyVisitor {

    public static final int DIRECTION_PARENT = 0;

    public static final int DIRECTION_CHILD = 1;

    /**
     * Two more direction codes; this interface gives them no further meaning.
     */
    public static final int DIRECTION_PROCEED = 2;

    public static final int DIRECTION_POSTCEED = 3;

    /**
     * Process visitOrders and decide the searching direction
     * 
     * @param session DatabaseSession
     * @param fnode current node
     * @param direction parent or child
     * @return false if give up the following search, otherwise true.
     * @throws Exception on error
     */
    public boolean execute(DatabaseSession session, Object fnode, int direction) throws Exception;

    /**
     * Check if the folder sub tree search has finished.
     * 
     * @return true if finish, otherwise false
     */
    public boolean isFinished();

    /**
     * Check if the node has been checked
     * 
     * @param fnode node
     * @return true if already checked
     */
    public boolean isChecked(Object fnode);

}
