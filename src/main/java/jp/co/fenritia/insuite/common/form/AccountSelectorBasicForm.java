/*
 * Adds nothing to AbstractAccountSelectorForm; it exists so the abstract base's fields can be used
 * as a concrete Struts form.
 */
package jp.co.fenritia.insuite.common.form;

/**
 * 
 * <br>
 * アカウントセレクターの基本形アクションフォーム<br>
 * <br>
 * 
 */
public class AccountSelectorBasicForm extends AbstractAccountSelectorForm {

    private static final long serialVersionUID = -6584583619590719436L;
}
