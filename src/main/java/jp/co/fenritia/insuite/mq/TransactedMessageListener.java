package jp.co.fenritia.insuite.mq;

import javax.jms.Message;
import javax.jms.MessageListener;

import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

/**
 * {@link DatabaseSession}を受け取る#onMessageを持つ
 * MessageListenerの抽象クラス。
 *
 * データベースアクセスには引数の{@link DatabaseSession}を使用する。
 */
public abstract class TransactedMessageListener implements MessageListener {

	/**
	 * The plain JMS callback is empty; handling belongs in the two-argument variant, which may
	 * throw.
	 */
	public void onMessage(Message message) {
	}

	public abstract void onMessage(Message message, DatabaseSession db)
		throws Exception;
}
