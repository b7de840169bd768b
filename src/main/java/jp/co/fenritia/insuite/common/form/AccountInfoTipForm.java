/*
 * Form bean holding a single account id for the info tip, left at 0 until the request binds a
 * value through setAccountId.
 */
package jp.co.fenritia.insuite.common.form;

public class AccountInfoTipForm extends HibikiActionForm {

    private static final long serialVersionUID = 5847849598651721120L;

    //idは表示するユーザーまたはグループのID
    private int accountId = 0;

    public AccountInfoTipForm() {
    }

    public int getAccountId() {        
        return accountId;
    }

    public void setAccountId(int id) {
        this.accountId = id;
    }

}
