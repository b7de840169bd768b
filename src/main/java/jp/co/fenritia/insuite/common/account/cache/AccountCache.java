/*
 * Contract for a named account cache that can be expired per account, cleared and measured.
 */
package jp.co.fenritia.insuite.common.account.cache;

public interface AccountCache {

    public void expire(int accountId, boolean expireHierarchy);

    public void clear();

    public int getSize();

    public String getName();

}
