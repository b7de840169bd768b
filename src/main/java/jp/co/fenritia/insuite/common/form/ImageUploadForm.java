/*
 * Extends FileUploadForm with a function-type string and two flags that mark an image as
 * temporarily saved (prepared) or finally saved (formal). Nothing in this class ties the two flags
 * together, so each one is set independently.
 */
package jp.co.fenritia.insuite.common.form;

public class ImageUploadForm extends FileUploadForm {
  private static final long serialVersionUID = 3871457382048558079L;

  /**
   * 機能種別
   */
  private String func = null;

  /**
   * 画像が仮保存の場合にtrue
   */
  private boolean prepared;

  /**
   * isFormal.
   *
   * @return boolean
   */
  public boolean isFormal() {
    return formal;
  }

  /**
   * setFormal.
   *
   * @param formal 画像が最終保存の場合にtrue
   */
  public void setFormal(boolean formal) {
    this.formal = formal;
  }

  /**
   * 画像が最終保存の場合にtrue
   */
  private boolean formal = false;

  public String getFunc() {
    return func;
  }

  public void setFunc(String func) {
    this.func = func;
  }

  public boolean isPrepared() {
    return prepared;
  }

  /**
   * The parameter named tmp sets the prepared flag.
   */
  public void setPrepared(boolean tmp) {
    this.prepared = tmp;
  }

}
