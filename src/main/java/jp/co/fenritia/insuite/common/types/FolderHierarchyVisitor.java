package jp.co.fenritia.insuite.common.types;

import java.io.File;

/**
 * Visitor for a walk over a file folder tree. execute gets each node with the direction the walk
 * is moving, and can stop the walk.
 */
public interface FolderHierarchyVisitor {

    public static final int DIRECTION_PARENT = 0;

    public static final int DIRECTION_CHILD = 1;

    /**
     * Process visitOrders and decide the searching direction
     * 
     * @param fnode current node
     * @param direction parent or child
     * @return false if give up the following search, otherwise true.
     */
    public boolean execute(File fnode, int direction);

    /**
     * Check if the folder sub tree search has finished.
     * 
     * @return true if finish, otherwise false
     */
    public boolean isFinished();

    /**
     * Check if the node has been checked
     * 
     * @param fnode File
     * @return true if already checked
     */
    public boolean isChecked(File fnode);

}
