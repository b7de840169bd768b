package jp.co.fenritia.hibiki.cloudstorage;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Date;

/**
 * Cloud Storageのインターフェース
 */
public interface CloudStorageDAO {

	/**
	 * Identifies the storage implementation behind this DAO. Nothing shown here gives the returned
	 * value any further meaning.
	 */
	String getType();
	/**
	 * ファイルをクラウドストレージにアップロードする。
	 *
	 * @param path アップロードするファイルのパス。
	 * @return アップロードしたファイルのキー。
	 */
	String upload(Path path) throws IOException;

	/**
	 * ファイルをクラウドストレージへアップロードする。
	 *
	 * @param key アップロードするファイルのキー。
	 * @param path アップロードするファイルのパス。
	 */
	void upload(String key, Path path) throws IOException;

	/**
	 * ファイルをクラウドストレージからダウンロードする。
	 *
	 * @param key ダウンロードするファイルのキー。
	 * @param destination ダウンロード先のパス。
	 */
	Path download(String key, Path destination) throws IOException;

	/**
	 * ファイルをクラウドストレージから読み込むためのInputStreamを返す。
	 *
	 * @param key ダウンロードするファイルのキー。
	 * @return InputStream。
	 */
	InputStream openInputStream(String key) throws IOException;

	/**
	 * 指定されたキーのファイルがクラウドストレージに存在するかどうかを確認する。
	 *
	 * @param key
	 * @return
	 */
	boolean exists(String key) throws IOException;

	/**
	 * 指定されたキーのファイルがクラウドストレージに対するパスを返す。
	 * ない場合はnull
	 *
	 * @param key キー
	 * @return パス
	 */
	Path getPath(String key) throws IOException;

	/**
	 * Removes the file stored under the given key. Failures surface as IOException, as for the
	 * other storage operations.
	 */
	void delete(String key) throws IOException;

	/**
	 * 現在のクラウドストレージDAOが有効な状態かどうかを返す。
	 *
	 * @return 有効な場合はtrue。
	 */
	boolean isValid();

	/**
	 * クラウドストレージのワーカーサーバーとして初期化する。
	 */
	void initializeAsCloudStorageWorker();

	/**
	 * クラウドストレージのURLを返す。
	 *
	 * @return クラウドストレージのURL。
	 */
	String getUrl();

	/**
	 * アップロードされたファイルの最終更新日時を返す。
	 *
	 * @param key アップロードされたファイルのキー。
	 * @return 最終更新日時。ファイルがない場合,nullを返す。
	 */
	Date getLastModified(String key) throws IOException;

	/**
	 * コンテナをクリアする。
	 */
	void clearContainer();
}
