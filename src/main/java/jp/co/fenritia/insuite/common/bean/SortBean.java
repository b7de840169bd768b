package jp.co.fenritia.insuite.common.bean;

/**
 * Sort order of a list screen: the key to sort by and its direction.
 */
public class SortBean {
    /** 並び替えのキー */
    private String key;
    /** 並び順 (1 = ascending, anything else = descending) */
    private int order;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }
}
