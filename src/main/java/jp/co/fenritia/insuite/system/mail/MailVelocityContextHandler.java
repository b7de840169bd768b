package jp.co.fenritia.insuite.system.mail;

import jp.co.fenritia.insuite.system.mail.impl.MailImpl;

import org.apache.velocity.VelocityContext;

/**
 *  mail template呼び出し時に、 {@link VelocityContext}に任意の値を加えるために
 * template呼び出し直前に呼び出されるコールバックインターフェース。
 *
 */
public interface MailVelocityContextHandler {

	/**
	 * callback. メール実装クラスから呼び出される。
	 *
	 */
	void preMerge(MailImpl.SendTemplateMessageThread thread, VelocityContext velocityContext);
}
