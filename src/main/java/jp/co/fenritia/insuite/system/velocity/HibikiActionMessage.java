package jp.co.fenritia.insuite.system.velocity;

import jp.co.fenritia.insuite.common.exception.ActionErrorException;
import jp.co.fenritia.insuite.resources.HibikiMessageTool;

import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * This class represents an individual message in a set of messages provided to the application when an action is
 * executed.
 * 
 * 
 */
public class HibikiActionMessage extends ActionMessage {

	/** SerialVersionUID. */
	private static final long serialVersionUID = -6928829661068495421L;

	/** default bundle identifier. */
	private String bundle;

	/**
	 * ActionMessages定義キーと、バンドル指定して初期化を行います.
	 * 
	 * @param key
	 *            ActionMessages定義キー
	 * @param bundle
	 *            バンドル指定
	 */
	public HibikiActionMessage(String key, String bundle) {
		super(key);
		this.bundle = bundle;
	}

	/**
	 * ActionMessages定義キーと、バンドル指定して初期化を行います.
	 * 
	 * @param key
	 *            ActionMessages定義キー
	 * @param bundle
	 *            バンドル指定
	 * @param values
	 *            置換パラメータ
	 */
	public HibikiActionMessage(String key, String bundle, Object[] values) {
		super(key, values);
		this.bundle = bundle;
	}

	public HibikiActionMessage(Throwable t) {
		// With no ActionErrorException in t, the message uses this key and a null bundle.
		this(t, "error.message.exception", null);
	}

	public HibikiActionMessage(Throwable t, String defaultKey, String defaultBundle) {
		this(defaultKey, defaultBundle);

		// Key, bundle and values come from the ActionErrorException found in t, replacing the
		// defaults.
		ActionErrorException c = ActionErrorException.extractActionErrorException(t);
		if (c != null) {
			this.key = c.getKey();
			this.bundle = c.getBundle();
			this.values = c.getError().getValues();
		}
	}

	/**
	 * Protected, but still reachable from ActionMessagesTool because they share a package.
	 */
	protected String getBundle() {
		return this.bundle;
	}

	/**
	 * メッセージリソースから解決したメッセージを返します.
	 */
	@Override
	public String toString() {
		return new HibikiMessageTool().get(getKey(), getBundle(), getValues());
	}

	/**
	 * {@link ActionMessages}から{@link ActionErrorException}を復元します.
	 * 
	 * @param messages
	 *            ActionMessages
	 * @return 例外
	 */
	public static ActionErrorException getException(ActionMessages messages, String defaultKey, String defaultBundle) {
		if (messages == null || messages.isEmpty()) {
			return new ActionErrorException(defaultKey, defaultBundle);
		}

		// Only the first message is turned into the exception. Any others are ignored.
		ActionMessage message = (ActionMessage) messages.get().next();
		if (message instanceof HibikiActionMessage) {
			return new ActionErrorException(message.getKey(), ((HibikiActionMessage) message).getBundle(),
					message.getValues());
		}
		// Plain ActionMessages carry no bundle, so defaultBundle is used.
		return new ActionErrorException(message.getKey(), defaultBundle, message.getValues());
	}
}
