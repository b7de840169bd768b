/*
 * Struts form for the account selector that adds tree navigation state, search input and a flag
 * for listing disabled accounts to the shared selector fields. openElementId and closeElementId
 * carry a tree node to open or close, and the clear methods reset them to 0 once handled.
 * targetContains lets a view test whether a search target was chosen. isShowingDisabled consults
 * the application's account manager for the current group each time it is read.
 */
package jp.co.fenritia.insuite.common.form;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.action.AccountSelectorAction;
import jp.co.fenritia.insuite.system.Application;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * アカウントセレクターの基本形アクションフォーム<br>
 * <br>
 * 
 */
public class AccountSelectorForm extends AbstractAccountSelectorForm {
    private static final long serialVersionUID = 3630083439237940081L;

    /**
     * Logs under AccountSelectorAction's category, so messages from this form appear with that
     * action's log output.
     */
    private static Log log = LogFactory.getLog(AccountSelectorAction.class);

    private int openElementId;
    private int closeElementId;
    private int refresh;
    private String searchWord;
    private String searchCondition;
    private String[] searchTarget;
    private String[] selectedMID;
    private boolean showingDisabled;
    
    /**
     * @return the refresh
     */
    public int getRefresh() {
        return refresh;
    }
    
    /**
     * @param refresh the refresh to set
     */
    public void setRefresh(int refresh) {
        this.refresh = refresh;
    }
    
    /**
     * @return the searchCondition
     */
    public String getSearchCondition() {
        return searchCondition;
    }
    /**
     * @return the closeElementId
     */
    public int getCloseElementId() {
        return closeElementId;
    }
    /**
     * @param closeElementId the closeElementId to set
     */
    public void setCloseElementId(int closeElementId) {
        this.closeElementId = closeElementId;
    }
    
    /**
     * Resets to 0, the same value as when nothing was set; openElementIdClear below does the same
     * for the open id.
     */
    public void closeElementIdClear() {
        this.closeElementId = 0;
    }    
    
    /**
     * @return the openElementId
     */
    public int getOpenElementId() {
        return openElementId;
    }
    /**
     * @param openElementId the openElementId to set
     */
    public void setOpenElementId(int openElementId) {
        this.openElementId = openElementId;
    }
    
    public void openElementIdClear() {
        this.openElementId = 0;
    }
    /**
     * @param condition the searchCondition to set
     */
    public void setSearchCondition(String condition) {
        this.searchCondition = condition;
    }

    /**
     * @return the searchWord
     */
    public String getSearchWord() {
        return searchWord;
    }
    /**
     * @param name the searchWord to set
     */
    public void setSearchWord(String name) {
        this.searchWord = name;
    }
    
    /**
     * @return the searchTarget
     */
    public String[] getSearchTarget() {
        return searchTarget;
    }
    /**
     * @param target the searchTarget to set
     */
    public void setSearchTarget(String[] target) {
        this.searchTarget = target;
    }
    
    /**
     * Exact, case-sensitive match against each chosen target. A null array, an empty array or a
     * null value all give false.
     */
    public boolean targetContains(String value){
        if (searchTarget == null || value == null) {
            return false;
        }
        for(int i = 0; i < searchTarget.length; i++){
            if(searchTarget[i].equals(value)){
                return true;
            }
        }
        return false;
    }
   
    /**
     * @return the selectedMID
     */
    public String[] getSelectedMID() {
        return selectedMID;
    }
    /**
     * @param selectedMID the selectedMID to set
     */
    public void setSelectedMID(String[] selectedMID) {
        this.selectedMID = selectedMID;
    }
    
    /**
     * Not a plain getter: it loads the account for getGroup() and, if that account's status is 8,
     * sets showingDisabled to true. The flag then stays true until setShowingDisabled(false) is
     * called. A lookup failure is logged, and then, as with a null account, the stored flag is
     * returned unchanged.
     */
    public boolean isShowingDisabled() {        
        // 表示対象グループの状態が 8 の場合は無効なアカウントも表示する
        Account group = null;
        try {
            group = Application.getHibikiApplication().getAccountManager().getAccountInstance(this.getGroup());
        } catch (Exception e) {
            log.error("Failed to fetch group instance.", e);
        }
        if (group != null) {
            if (group.getStatus() == 8) {
                showingDisabled = true;
            }
        }
        return showingDisabled;
    }
    
    public void setShowingDisabled(boolean flag) {
        this.showingDisabled = flag;
    }
    
}
