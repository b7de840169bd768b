/*
 * Gives TextFinder its base directory, the data directory plus /pcm/index/, under which the index
 * folders to search are gathered.
 */
package jp.co.fenritia.insuite.common.search;

import java.io.File;

import jp.co.fenritia.insuite.system.Application;

/**
 * 対応依頼の全文検索処理ハンドラ<br>
 * 	getSearchBaseDir()の実装(親クラスから分離)のみが目的のクラスです。
 *
 */
public class TaskTextFinder extends TextFinder {

	/*
	 * 対応依頼のインデックスファイルのベースディレクトリを返します。
	 */
	@Override
	public File getSearchBaseDir() {
		String dirname = Application.getHibikiApplication().getDataDirectory()
				+ "/pcm/index/";
		File searchBaseDir = new File(dirname);
		return searchBaseDir;
	}
}
