package jp.co.fenritia.insuite.common.form;

import org.apache.struts.action.ActionForm;

/**
 * RobotSessionAction用フォーム
 */
public class RobotSessionForm extends ActionForm {
  private static final long serialVersionUID = 1L;

  /** 機能種別 */
  private String func;

  /** ロボットユーザのパスワード */
  private String password;

  /**
   * 機能種別の取得
   *
   * @return 機能種別
   */
  public String getFunc() {
    // func and password are plain bean properties. Struts fills them from request parameters of
    // the same names.
    return func;
  }

  /**
   * 機能種別の設定
   *
   * @param func 機能種別
   */
  public void setFunc(String func) {
    this.func = func;
  }

  /**
   * ロボットユーザのパスワードの取得
   *
   * @return ロボットユーザのパスワード
   */
  public String getPassword() {
    return password;
  }

  /**
   * ロボットユーザのパスワードの設定
   *
   * @param password ロボットユーザのパスワード
   */
  public void setPassword(String password) {
    // Stored as given. No check is applied here.
    this.password = password;
  }

}
