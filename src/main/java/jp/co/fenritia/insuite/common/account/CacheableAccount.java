package jp.co.fenritia.insuite.common.account;

/**
 * キャッシュ可能アカウントのインターフェースです。
 *
 */
public interface CacheableAccount {

	/**
	 * キャッシュされたオブジェクトを読み込みます。
	 */
	public void preloadCachedObject();

	/**
	 * キャッシュを破棄します。
	 *
	 * @param global グローバルキャッシュを対象とするか
	 */
	public void expireCachedObject(boolean global);

	/**
	 * キャッシュを破棄します。
	 */
	public void expireCachedbject();
}
