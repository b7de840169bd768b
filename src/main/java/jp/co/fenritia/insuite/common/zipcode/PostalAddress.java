/*
 * Holds the address parts found for one zip code: the prefecture, the rest of the address, an
 * office name and its reading. Fields start null and stay null when nothing is found; toString
 * joins all four.
 */
package jp.co.fenritia.insuite.common.zipcode;

/**
 * 郵便番号から引いた住所情報
 * 見つからない項目は null のまま。
 */
public class PostalAddress {

    /** 都道府県 */
    private String state = null;

    /** 市区町村以下の住所 */
    private String postalAddress = null;

    /** 事業所名 */
    private String name = null;

    /** 事業所名のよみ */
    private String phoneticName = null;

    public PostalAddress() {
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getPostalAddress() {
        return postalAddress;
    }

    public void setPostalAddress(String postalAddress) {
        this.postalAddress = postalAddress;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhoneticName() {
        return phoneticName;
    }

    public void setPhoneticName(String phoneticName) {
        this.phoneticName = phoneticName;
    }

    @Override
    public String toString() {
        // Nulls print as the text null, so an empty instance gives PostalAddress[state=null,
        // postalAddress=null, name=null, phoneticName=null].
        return "PostalAddress[state=" + state + ", postalAddress=" + postalAddress
                + ", name=" + name + ", phoneticName=" + phoneticName + "]";
    }
}
