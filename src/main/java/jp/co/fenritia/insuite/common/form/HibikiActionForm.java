package jp.co.fenritia.insuite.common.form;

import jp.co.fenritia.insuite.common.selector.SelectorBean;

import org.apache.struts.action.ActionForm;

/**
 * 共通のフィールドを持つActionFormの基底クラス
 * 共通のフィールドなどはこのClassに記述すること
 * 
 * <br>
 * 
 */
public abstract class HibikiActionForm extends ActionForm {
	private static final long serialVersionUID = 7700385619309328035L;
    
    private String func = null;
    /**
     * Starts non-null, so pages can read selector properties without setup. setSelector(null)
     * removes that guarantee.
     */
    private SelectorBean selector = new SelectorBean();
    private int scrollPosition = 0;
    private boolean printPage = false;
    private boolean doPrint = false;    // プリント実行

    /**
     * @return the func
     */
    public String getFunc() {
        return func;
    }
    /**
     * @param func the func to set
     */
    public void setFunc(String func) {
        this.func = func;
    }
    /**
     * @return the selector
     */
    public SelectorBean getSelector() {
        return selector;
    }
    /**
     * @param selector the selector to set
     */
    public void setSelector(SelectorBean selector) {
        this.selector = selector;
    }
    /**
     * @return the scrollPosition
     */
    public int getScrollPosition() {
        return scrollPosition;
    }
    /**
     * @param scrollPosition the scrollPosition to set
     */
    public void setScrollPosition(int scrollPosition) {
        this.scrollPosition = scrollPosition;
    }
    
    /**
     * @return the printPage
     */
    public boolean getPrintPage() {
        // Uses a get prefix while doPrint uses is. Both are valid bean accessors for a boolean, so
        // either name binds.
        return printPage;
    }
    /**
     * @param printPage the printPage to set
     */
    public void setPrintPage(boolean printPage) {
        this.printPage = printPage;
    }
    
    public boolean isDoPrint() {
        return doPrint;
    }
    public void setDoPrint(boolean doPrint) {
        this.doPrint = doPrint;
    }
}
