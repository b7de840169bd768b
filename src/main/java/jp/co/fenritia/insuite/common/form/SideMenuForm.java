package jp.co.fenritia.insuite.common.form;

import org.apache.struts.action.ActionForm;

/**
 * サイド余グループメニューForm
 */
public class SideMenuForm extends ActionForm {

  private static final long serialVersionUID = 8924202648159562283L;
  private String key = null; // ユーザキー
  private int close = 0; // 対象グループの開閉状態(1は閉、0は開)
  private boolean useNewUI = false; // 新ユーザーインターフェイスを使用するか
  private int newUICount = 0; // 新ユーザーインターフェイス使用可能でかつ未使用ユーザーに対するカウント数

  /**
   * key取得.
   *
   * @return String
   */
  public String getKey() {
    return key;
  }

  /**
   * key設定.
   */
  public void setKey(String key) {
    // key is null until this is called.
    this.key = key;
  }

  /**
   * 対象グループの開閉状態(1は閉、0は開)取得.
   *
   * @return int
   */
  public int getClose() {
    return close;
  }

  /**
   * 対象グループの開閉状態(1は閉、0は開)設定.
   */
  public void setClose(int close) {
    // Only 0 (open) and 1 (closed) are meaningful. Other values are stored unchanged.
    this.close = close;
  }

  /**
   * 新ユーザーインターフェイスを使用するか
   * @return 使用するか否か
   */
  public boolean isUseNewUI() {
    return useNewUI;
  }

  /**
   * 新ユーザーインターフェイスを使用するか
   * @param useNewUI 使用するか否か
   */
  public void setUseNewUI(boolean useNewUI) {
    this.useNewUI = useNewUI;
  }

  /**
   * 新ユーザーインターフェイス使用可能でかつ未使用ユーザーに対するカウント数取得
   * @return カウント数
   */
  public int getNewUICount() {
    return newUICount;
  }

  /**
   * 新ユーザーインターフェイス使用可能でかつ未使用ユーザーに対するカウント数設定
   * @param newUICount カウント数
   */
  public void setNewUICount(int newUICount) {
    // Stored unchanged. Defaults to 0.
    this.newUICount = newUICount;
  }

}
