package jp.co.fenritia.insuite.common.form;

import jp.co.fenritia.insuite.common.action.params.Params;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;

/**
 * Shared state of the account selector forms: the current view, the target group, the candidate
 * and selected lists, the selection limits, and extra parameters carried between requests.
 */
public abstract class AbstractAccountSelectorForm extends ActionForm {
    private static final long serialVersionUID = -7942277247465486478L;

    public static final String VIEW_TREE    = "tree";
    public static final String VIEW_ROLE    = "role";
    public static final String VIEW_CUSTOM  = "custom";
    public static final String VIEW_SEARCH  = "search";
    public static final String VIEW_FILTER  = "filter";
    /**
     * May stay null. getSearchType then reports VIEW_SEARCH, and it treats an empty string the
     * same way.
     */
    private String searchType;  // 検索の方式 "search" or "filter"

    private String view =   null;       //テキスト表示画面（tree/role/custom/search）
    private int group =     0;          //表示対象グループ
    private String selector =       null;   //パターン
    private String[] candidateList =null;   //候補者リスト
    private String[] selectedList = null;   //被選択者リスト
    private String selectAction =   null;   //呼び出し元の onSelect アクションを入れる
    private int type =              0;          // 表示対象 0:all users / 1:same type user / 2:same type group / 3: same type group only
    /**
     * Values for the type field, matching its comment: 0 all, 1 same-type users, 2 same-type
     * groups, 3 same-type groups only.
     */
    public static final int  TYPE_ALL_ACCOUNTS             = 0;
    public static final int  TYPE_USER_ACCOUNTS            = 1;
    public static final int  TYPE_GROUP_ACCOUNTS           = 2;
    public static final int  TYPE_GROUP_ONLY_ACCOUNTS      = 3;
    /**
     * Both limits default to 0. This form does not check them against each other or against
     * selectedList.
     */
    private int maxSelected = 0;        // 最大選択数
    private int minSelected = 0;        // 最小選択数
    /**
     * This is the form's own field, separate from the one in HibikiActionForm, because this class
     * does not extend it.
     */
    private int scrollPosition;
    private String selectorType;    // アカウントの選択範囲を指定する
    
    /**
     * Starts non-null, so the query and hidden-field helpers work without setup. Passing null to
     * setExtraParams makes those helpers throw NullPointerException.
     */
    private Params extraParams = new Params();

    public Params getExtraParams() {
        return extraParams;
    }
    
    public String getExtraParamsQueryString(String escape) {
        return extraParams.getQueryString(escape);
    }
    
    /**
     * Adds a trailing "&" only when the query is non-empty, so more parameters can follow
     * directly. "a=1" becomes "a=1&"; "" or null is returned unchanged.
     */
    public String getExtraParamsQueryStringEndsWithAmp(String escape) {
        String query = extraParams.getQueryString(escape);
        if (StringUtils.isNotEmpty(query)) {
            query += "&";
        }
        return query;
    }
    
    public String getExtraParamsHiddenHtml() {
        return extraParams.getHiddenHtml();
    }
    
    public void setExtraParams(Params extraParams) {
        this.extraParams = extraParams;
    }

    /**
     * @return Returns the candidateList.
     */
    public String[] getCandidateList() {
        return candidateList;
    }
    /**
     * @param candidateList The candidateList to set.
     */
    public void setCandidateList(String[] candidateList) {
        this.candidateList = candidateList;
    }
    /**
     * @return Returns the group.
     */
    public int getGroup() {
        return group;
    }
    /**
     * @param group The group to set.
     */
    public void setGroup(int group) {
        this.group = group;
    }
    /**
     * @return Returns the maxSelected.
     */
    public int getMaxSelected() {
        return maxSelected;
    }
    /**
     * @param i The maxSelected to set.
     */
    public void setMaxSelected(int i) {
        this.maxSelected = i;
    }
    
    public int getMinSelected() {
        return minSelected;
    }
    /**
     * @param i The minSelected to set.
     */
    public void setMinSelected(int i) {
        this.minSelected = i;
    }
    /**
     * @return Returns the selectAction.
     */
    public String getSelectAction() {
        return selectAction;
    }
    /**
     * @param action The selectAction to set.
     */
    public void setSelectAction(String action) {
        this.selectAction = action;
    }
    /**
     * @return Returns the selectedList.
     */
    public String[] getSelectedList() {
        return selectedList;
    }
    /**
     * @param selectedList The selectedList to set.
     */
    public void setSelectedList(String[] selectedList) {
        this.selectedList = selectedList;
    }
    
    public String getSelector() {
        return selector;
    }
    
    public void setSelector(String selector) {
        this.selector = selector;
    }
    
    public int getType() {
        return type;
    }
    public void setType(int type) {
        this.type = type;
    }
    
    public String getView() {
        return view;
    }

    public void setView(String view) {
        this.view = view;
    }    

    public int getScrollPosition() {
        return scrollPosition;
    }

    public void setScrollPosition(int scrollPosition) {
        this.scrollPosition = scrollPosition;
    }

    public String getSelectorType() {
        return selectorType;
    }

    public void setSelectorType(String selectorType) {
        this.selectorType = selectorType;
    }
    
    /**
     * 検索のタイプをセット
     * VIEW_TREE, VIEW_ROLE, VIEW_CUSTOM, VIEW_SEARCH, VIEW_FILTER
     * @param type 検索のタイプ
     */
    public void setSearchType(String type) {
    	this.searchType = type;
    }
    
    /**
     * 検索のタイプを返す
     * VIEW_TREE, VIEW_ROLE, VIEW_CUSTOM, VIEW_SEARCH, VIEW_FILTER
     * @return 検索のタイプ
     */
    public String getSearchType() {
    	//検索のタイプが設定されてなければ、デフォルトのsearchを返す
    	if (searchType != null && searchType.length() > 0) {
    		return searchType;
    	} else {
    		return VIEW_SEARCH;
    	}
    }
}
