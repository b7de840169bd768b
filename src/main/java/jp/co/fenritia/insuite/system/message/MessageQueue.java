package jp.co.fenritia.insuite.system.message;

/**
 * メッセージキューを表すインターフェース
 * 
 */
public interface MessageQueue {

	/**
	 * キューにメッセージを追加します。
	 */
	void enqueue(Message message);

	/**
	 * キューからメッセージを取り出し、削除します。
	 */
	Message dequeue();

}
