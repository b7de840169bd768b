package jp.co.fenritia.hibiki.cloudstorage;

import java.sql.SQLException;
import java.util.Set;

import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;

/**
 * Queueのインターフェース
 *
 */
public interface CloudQueueDAO {

	/**
	 * キューにデータを追加する
	 *
	 * @param dbSession DBセッション
	 * @param queueName キュー名
	 * @param resourceKey 追加するデータのリソースキー
	 * @throws SQLException
	 */
	void enqueue(DatabaseSessionQueryRunner dbSession, String queueName, String resourceKey) throws SQLException;

	/**
	 * キューにデータを追加する
	 *
	 * @param dbSession DBセッション
	 * @param queueName キュー名
	 * @param resourceKeys 追加するデータのリソースキーのリスト
	 * @throws SQLException
	 */
	void enqueue(DatabaseSessionQueryRunner dbSession, String queueName, Set<String> resourceKeys) throws SQLException;

	/**
	 * キューにデータあるかチェックする
	 *
	 * @param queueName
	 * @param start
	 * @param length
	 * @return
	 */
	String getResourceKey(String queueName, long start, int length);

}
