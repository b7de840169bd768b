/*
 * Per-request caches kept as HashMaps in servlet request attributes keyed by the cache name, so
 * entries last only for the current request. Both methods do nothing when
 * hibiki.in-request-cache.enable is false or no request is bound to the thread; in those cases
 * getValueMap returns null, which callers must handle.
 */
package jp.co.fenritia.insuite.system.utils;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.system.Application;

/**
 * リクエスト内キャッシュのユーティリティ
 *
 */
public class InRequestCacheUtil {

	private InRequestCacheUtil() {
		// 処理なし
	}
	
	/**
	 * name属性のキャッシュを取得
	 * @param <K>
	 * @param <V>
	 * @param cacheName キャッシュ名
	 * @return リクエスト内で一意なname属性のキャッシュ
	 */
	public static <K, V> Map<K, V> getValueMap(@Nonnull String cacheName) {
		
		if (!Application.getHibikiApplication().getSystemDefault().defaultBoolean("hibiki.in-request-cache.enable", true)) {
			return null;
		}
		
		HttpServletRequest request = SessionValidator.getRequestContext();
		if (request == null) {
			return null;
		}
		// The attribute is cast unchecked to Map. Any other type stored under the same name fails
		// with ClassCastException.
		@SuppressWarnings("unchecked")
		Map<K, V> map = (Map<K, V>)request.getAttribute(cacheName);
		if (map == null) {
			// The first call for a name in a request creates and stores the map, so later calls in
			// the same request get the same instance.
			map = new HashMap<>();
			request.setAttribute(cacheName, map);
		}
		return map;
	}

	/**
	 * 指定キャッシュ削除
	 * @param cacheName
	 * @param cacheKey
	 */
	public static <K> void clearMapValue(String cacheName, K cacheKey) {
		
		if (!Application.getHibikiApplication().getSystemDefault().defaultBoolean("hibiki.in-request-cache.enable", true)) {
			return;
		}
		
		HttpServletRequest request = SessionValidator.getRequestContext();
		if (request == null) {
			return;
		}
		
		@SuppressWarnings("unchecked")
		Map<K, ?>map = (Map<K, ?>)request.getAttribute(cacheName);
		if (map != null && map.containsKey(cacheKey)) {
			map.remove(cacheKey);
		}
	}
}
