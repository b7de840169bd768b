/*
 * Orders accounts by sort order, and breaks ties by type. The difference is multiplied by order,
 * so -1 reverses the sort: sort orders 3 and 5 give -2 with order 1, and 2 with order -1.
 */
package jp.co.fenritia.insuite.common.account.comparators;

import java.util.Comparator;

import jp.co.fenritia.insuite.common.account.Account;

/**
 * ソートのための比較クラス。
 *
 *
 */
public class GenericComparator implements Comparator<Account> {

    /** 順序 */
    private int order = 1;

    /**
     * コンストラクタ
     */
    public GenericComparator() {
    }

    /**
     * コンストラクタ
     * @param order 順序
     */
    public GenericComparator(int order) {
        this.order = order;
    }

    @Override
    public int compare(Account o1, Account o2) {
        int cmp = this.order * (o1.getSortOrder() - o2.getSortOrder());
        if (cmp != 0) {
            return cmp;
        }
        return this.order * (o1.getType() - o2.getType());
    }

}
