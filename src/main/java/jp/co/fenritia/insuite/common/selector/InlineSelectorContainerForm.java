package jp.co.fenritia.insuite.common.selector;

/**
 * 選択結果をセットするインタフェースです
 *
 */
public interface InlineSelectorContainerForm {

	/** 選択結果 */
	public String getSelectorEvent();
	
	/** 選択結果 */
	public void setSelectorEvent(String selectorEvent);
	
	/** タイプ */
	public int getSelectorMulti();
	
	/** タイプ */
	public void setSelectorMulti(int selectorMulti);
	
	/** ウィンドウ名 */
	public String getSelectorName();
	
	/** ウィンドウ名 */
	public void setSelectorName(String selectorName);
	
	/** オプション引数 */
	public String getSelectorParam();
	
	/** オプション引数 */
	public void setSelectorParam(String selectorParam);
	
	/** サブタイプ */
	public String getSelectorType();
	
	/** サブタイプ */
	public void setSelectorType(String selectorType);
}
