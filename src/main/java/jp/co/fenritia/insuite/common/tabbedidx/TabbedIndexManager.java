/*
 * Holds one TabbedIndex per language, English and Japanese, both created in the constructor, and
 * picks the one for a given locale, falling back to English. The shared instance comes from the
 * Seasar2 singleton container.
 */
package jp.co.fenritia.insuite.common.tabbedidx;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jp.co.fenritia.insuite.common.tabbedidx.intl.IntlTabbedIndex;
import jp.co.fenritia.insuite.common.tabbedidx.ja.JapaneseTabbedIndex;

import org.seasar.framework.container.factory.SingletonS2ContainerFactory;

public class TabbedIndexManager {

	/**
	 * 実行時に一度だけ生成される
	 */
	private static TabbedIndexManager tabbedIndexManager = null;

	/**
	 * ロケールに応じたTabbedIndexのMap
	 */
	private Map<Locale, TabbedIndex> tabbedIndexMap = new HashMap<Locale, TabbedIndex>();

	/**
	 * ロケールに応じたTabbedIndexを返す
	 * ＜ロケール特定の桁なし取得ロジック＞
	 * ロケールパラメータから桁なしのLocaleを生成し、Mapに登録されているTabbedIndexを取得する。
	 * 登録が無い場合は、英語用のTabbedIndexを返す。
	 */
	public static TabbedIndex getTabbedIndex(Locale locale) {
		TabbedIndexManager manager = getInstance();
		// ＜ロケール特定の桁なし取得ロジック＞
		TabbedIndex tabbedIndex = manager.tabbedIndexMap.get(new Locale(locale.getLanguage()));
		// 登録が無い場合は、英語用のTabbedIndexを取得する
		if (tabbedIndex == null) {
			// fr_FR reduces to "fr", which is not registered, so the English index is used; ja_JP
			// reduces to "ja" and finds the Japanese one.
			tabbedIndex = manager.tabbedIndexMap.get(Locale.ENGLISH);
		}
		return tabbedIndex;
	}

	/**
	 * マネージャのコンストラクタ
	 * TabbedIndexの生成とMapへの登録を行う
	 */
	public TabbedIndexManager() throws Exception {
		// Keys are language-only locales, which is exactly what the lookup builds, so country
		// variants need no entries of their own.
		tabbedIndexMap.put(Locale.ENGLISH, new IntlTabbedIndex());
		tabbedIndexMap.put(Locale.JAPANESE, new JapaneseTabbedIndex());
	}

	/**
	 * 自身のインスタンスを生成する
	 */
	private static TabbedIndexManager getInstance() {
		if (tabbedIndexManager == null) {
			tabbedIndexManager = (TabbedIndexManager) SingletonS2ContainerFactory.getContainer().getComponent(TabbedIndexManager.class);
		}
		return tabbedIndexManager;
	}
}
