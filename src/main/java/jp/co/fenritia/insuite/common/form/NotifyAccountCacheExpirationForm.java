/*
 * Form carrying the values of a cache expiration request. It holds an int array expire (null by
 * default), an msid that may be null, a force flag that defaults to false and an expireHierarchy
 * flag that defaults to true. The class itself only stores these values.
 */
package jp.co.fenritia.insuite.common.form;

public class NotifyAccountCacheExpirationForm extends HibikiActionForm {
  private static final long serialVersionUID = -2068964071425772774L;

  private int[] expire = null;

  public Integer getMsid() {
    return msid;
  }

  public void setMsid(Integer msid) {
    this.msid = msid;
  }

  private Integer msid;

  public boolean isForce() {
    return force;
  }

  public void setForce(boolean force) {
    this.force = force;
  }

  private boolean force = false;

  private boolean expireHierarchy = true;

  public int[] getExpire() {
    return expire;
  }

  public void setExpire(int[] expire) {
    this.expire = expire;
  }

  public boolean isExpireHierarchy() {
    return expireHierarchy;
  }

  /**
   * The parameter named expireAll sets expireHierarchy.
   */
  public void setExpireHierarchy(boolean expireAll) {
    this.expireHierarchy = expireAll;
  }

}
