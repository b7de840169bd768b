package jp.co.fenritia.insuite.common.types;

import java.util.List;

/**
 * Collects ids; a false result from add tells the search to stop.
 */
public interface IdList {

    /**
     * 
     * @param id
     * @return true if added id was added, otherwise false; if false, finish searching
     */
    public boolean add(long id);
    
    /**
     * Get resultset id is a list of Long
     * @return List of Long
     */
    public List getIdList();
    
}
