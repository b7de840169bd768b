/*
 * Struts form holding a single location value that defaults to "hibiki".
 */
package jp.co.fenritia.insuite.common.form;

import org.apache.struts.action.ActionForm;

/**
 * ロゴ表示用イメージコントローラ用フォーム
 */
public class ImageLogoForm extends ActionForm {
  private static final long serialVersionUID = 6361778814952719207L;

  /**
   * ロゴの場所(デフォルト:hibiki)
   */
  private String location = DEFAULT_LOCATION;

  /**
   * The field above may use this constant even though it is declared later, because static
   * constants are initialized before any instance is built.
   */
  public static final String DEFAULT_LOCATION = "hibiki";

  /**
   * ロゴの場所(デフォルト:hibiki)
   *
   * @return ロゴの場所(デフォルト:hibiki)
   */
  public String getLocation() {
    return location;
  }

  /**
   * ロゴの場所(デフォルト:hibiki)
   *
   * @param location ロゴの場所(デフォルト:hibiki)
   */
  public void setLocation(String location) {
    this.location = location;
  }

}
