/*
 * Contract for broadcasting account-cache expiry notices, registering cache groups to be expired,
 * and starting and stopping the checker.
 */
package jp.co.fenritia.insuite.common.account.cache;

import java.io.IOException;

public interface CacheExpirationChecker
{

	public void notifyExpiration() throws IOException;

	public void notifyExpiration(int[] expiredAccounts) throws IOException;


	public void notifyExpiration(int[] expiredAccounts, boolean expireListCache) throws IOException;

	public void addAccountCacheGroup(CacheGroup cacheGroup);


	public void init();

	public void terminate();

}
