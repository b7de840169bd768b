package jp.co.fenritia.insuite.system.message;

/**
 * メッセージ送信を表すインターフェース
 * 
 */
public interface MessageSender {

	/**
	 * メッセージを送信する。
	 * 
	 * @param message
	 *            メッセージオブジェクト
	 */
	void send(SendableMessage message);
}
