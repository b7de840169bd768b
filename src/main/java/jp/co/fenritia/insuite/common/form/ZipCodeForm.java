/*
 * Struts form that carries the single zip code string entered for an address lookup; it starts
 * null and is stored exactly as given.
 */
package jp.co.fenritia.insuite.common.form;

import org.apache.struts.action.ActionForm;

/**
 * 郵便番号変換 (ZipCodeAction) 用フォーム
 */
public class ZipCodeForm extends ActionForm {
    private static final long serialVersionUID = 1409278373260955263L;

    /** 郵便番号 */
    private String zipCode = null;

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }
}
