/*
 * Form for the connection pool status page; it declares no fields beyond a serialization version.
 */
package jp.co.fenritia.insuite.system.debug;

import jp.co.fenritia.insuite.common.form.HibikiActionForm;

/** 
 * DB CPステータス画面用formです。 
 *  
 */
public class DBCPStatusForm extends HibikiActionForm { 
    private static final long serialVersionUID = -4997510613345527473L; 
}
