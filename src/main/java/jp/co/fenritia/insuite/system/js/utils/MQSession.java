/*
 * Exposes a JMS queue session to Rhino scripts as the "MQSession" host object. Each static
 * jsFunction_ wrapper checks the script's this via checkInstance and then calls a private instance
 * method that uses the shared queue, connection, session, producer and consumer fields. The
 * queue-name constructor opens the connection and a non-transacted, auto-acknowledge session.
 * Scripts must call start before setMessageListener or send, because start creates the producer
 * and consumer. stop closes the consumer, producer, session and connection in that order. Each
 * delivered message runs the script callback in a fresh scope, with the message and a database
 * session as its arguments.
 */
package jp.co.fenritia.insuite.system.js.utils;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.Session;
import javax.jms.TextMessage;

import jp.co.fenritia.insuite.mq.MessageConsumerImpl;
import jp.co.fenritia.insuite.mq.MessageProducerImpl;
import jp.co.fenritia.insuite.mq.MessageQueueManager;
import jp.co.fenritia.insuite.mq.QueueBrowserImpl;
import jp.co.fenritia.insuite.mq.TransactedMessageListener;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class MQSession extends ScriptableObject {
	private static final long serialVersionUID = -4824420756007217425L;
	private static Log log = LogFactory.getLog(MQSession.class);

	/**
	 * Adapts the TransactedMessageListener callback to a script function, keeping the top-level
	 * scope it was registered with.
	 */
	public static class JSMessageListener extends TransactedMessageListener {
		Scriptable scope = null;
		private Function function = null;

		public JSMessageListener(Scriptable scope, Function function) {
			this.scope = scope;
			this.function = function;
		}

		@Override
		public void onMessage(Message message, DatabaseSession db) {
			// Timing is measured only when trace logging is on, so the clock is not read
			// otherwise.
			long beginTime = 0;
			if (log.isTraceEnabled()) {
				beginTime = System.currentTimeMillis();
			}
			try {
				// The delivering thread needs its own entered Rhino context before it can call
				// script code, and exit in the finally releases it even when the function throws.
				Context cx = Context.enter();
				try {
					// A new object per message serves as both scope and this, so properties the
					// callback sets on this do not carry over to the next message.
					Scriptable localScope =  cx.newObject(scope);

					// The callback receives (message, db) in that order.
					Object[] jsargs = new Object[2];
					 jsargs[0] = Context.javaToJS(message, localScope);
					 jsargs[1] = Context.javaToJS(db, localScope);

					 function.call(cx, localScope, localScope, jsargs);
				} finally {
					Context.exit();
				}
			} finally {
				if (log.isTraceEnabled()) {
					log.trace("#onMessage() took " + (System.currentTimeMillis() - beginTime) +"[ms]");
				}
			}
		}
	}

	public String getClassName() {
		return CLASS_NAME;
	}
	/**
	 * Both are looked up from the application when any instance is created, including one made
	 * with the no-argument constructor.
	 */
	private final MessageQueueManager mqManager = Application.getHibikiApplication().getMessageQueueManager();
	private final ConnectionFactory factory = mqManager.getConnectionFactory();
	/**
	 * Queue, connection and session are set only by the queue-name constructor; producer and
	 * consumer stay null until start runs.
	 */
	private Queue queue = null;
	private Connection connection = null;
	private Session session = null;
	private MessageProducerImpl producer = null;
	private MessageConsumerImpl consumer = null;

	private static final String CLASS_NAME = "MQSession";

	public MQSession() {
	}

	public MQSession(String queueName) throws JMSException {
		queue = mqManager.createQueue(queueName);
		connection = factory.createConnection();
		// If session creation fails, the new connection is closed before the exception is
		// rethrown, so it is not left open.
		try {
			session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		} catch (JMSException e) {
			connection.close();
			throw e;
		}
	}

	/**
	 * Rhino passes whatever object the method was invoked on, so anything that is not an MQSession
	 * becomes a script error.
	 */
	private static MQSession checkInstance(Scriptable obj) {
		if (obj != null && obj instanceof MQSession) {
			return (MQSession)obj;
		}
		throw Context.reportRuntimeError("called on incompatible object");
	}

	public static Object jsFunction_setMessageListener(Context cx, Scriptable thisObj,
			  Object[] args, Function funObj)
					throws JMSException {
		MQSession thisMQSession = MQSession.checkInstance(thisObj);
		// Exactly one argument, and it must be a script function.
		if (args.length == 1 && args[0] instanceof Function) {
			Function func = (Function)args[0];
			// The listener keeps the top-level scope of this object, not the caller's local scope.
			thisMQSession.setMessageListener(ScriptableObject.getTopLevelScope(thisObj), func);
		} else {
			throw Context.reportRuntimeError("invalid argument type");
		}
		return Scriptable.NOT_FOUND;
	}

	/**
	 * consumer is created in start, so start must run first.
	 */
	private void setMessageListener(Scriptable scope, Function func) throws JMSException {
		consumer.setMessageListener(new JSMessageListener(scope, func));
	}

	public static Object jsFunction_start(Context cx, Scriptable thisObj,
			  Object[] args, Function funObj)
					throws JMSException {
		MQSession thisMQSession = MQSession.checkInstance(thisObj);
		thisMQSession.start();
		return Scriptable.NOT_FOUND;
	}

	/**
	 * The connection is started before the producer and consumer are created on the same queue.
	 */
	private void start() throws JMSException {
		connection.start();
		producer = (MessageProducerImpl) session.createProducer(queue);
		consumer = (MessageConsumerImpl) session.createConsumer(queue);
	}

	public static Object jsFunction_stop(Context cx, Scriptable thisObj,
			  Object[] args, Function funObj)
					throws JMSException {
		MQSession thisMQSession = MQSession.checkInstance(thisObj);
		thisMQSession.stop();
		return Scriptable.NOT_FOUND;
	}

	private void stop() throws JMSException {
		// The nested finally blocks attempt each close even when an earlier close throws.
		try {
			consumer.close();
		} finally {
			try {
				producer.close();
			} finally {
				try {
					session.close();
				} finally {
					connection.close();
				}
			}
		}
	}

	public static Object jsFunction_createObjectMessage(Context cx, Scriptable thisObj,
			  Object[] args, Function funObj)
					throws JMSException {
		MQSession thisMQSession = MQSession.checkInstance(thisObj);
		return Context.javaToJS(thisMQSession.createObjectMessage(), thisObj);
	}

	private ObjectMessage createObjectMessage() throws JMSException {
		return session.createObjectMessage();
	}

	public static Object jsFunction_createTextMessage(Context cx, Scriptable thisObj,
			  Object[] args, Function funObj)
					throws JMSException {
		MQSession thisMQSession = MQSession.checkInstance(thisObj);
		return Context.javaToJS(thisMQSession.createTextMessage(), thisObj);
	}

	private TextMessage createTextMessage() throws JMSException {
		return session.createTextMessage();
	}

	public static Object jsFunction_send(Context cx, Scriptable thisObj,
			  Object[] args, Function funObj)
					throws JMSException {
		MQSession thisMQSession = MQSession.checkInstance(thisObj);
		// Accepts send(message) or send(db, message); for example, send(db, msg) unwraps db as a
		// DatabaseSession and then reads msg from the second argument.
		if (args.length < 1) {
			throw Context.reportRuntimeError("invalid argument type");
		}
		// Converting to Object unwraps a Java object that has been wrapped for script use, so the
		// instanceof checks below see the real type.
		Object obj = Context.jsToJava(args[0], Object.class);
		DatabaseSession db = null;
		Message message = null;
		if (obj instanceof DatabaseSession) {
			db = (DatabaseSession)obj;
			if (args.length < 2)  {
				throw Context.reportRuntimeError("invalid argument type");
			}
			// If the second argument is not a Message, message stays null and the check below
			// rejects the call.
			obj = Context.jsToJava(args[1], Message.class);
		}
		if (obj instanceof Message) {
			message = (Message)obj;
		}
		if (message == null) {
			throw Context.reportRuntimeError("invalid argument type");
		}
		thisMQSession.sendMessage(db, message);
		return Scriptable.NOT_FOUND;
	}

	private void sendMessage(DatabaseSession db, Message message) throws JMSException {
		// When a database session was given, the producer overload that takes it is used;
		// otherwise the plain JMS send is called.
		if (db != null) {
			producer.send(db, message);
		} else {
			producer.send(message);
		}
	}
	
	public static Object jsFunction_deleteAllMessagesByType(Context cx, Scriptable thisObj,
			Object[] args, Function funObj)
					throws JMSException {
		MQSession thisMQSession = MQSession.checkInstance(thisObj);
		// Exactly one argument is required, converted to a String; a null result fails the
		// instanceof check.
		if (args.length != 1) {
			throw Context.reportRuntimeError("invalid argument type");
		}
		Object obj = Context.jsToJava(args[0], String.class);
		if (!(obj instanceof String)) {
			throw Context.reportRuntimeError("invalid argument type");
		}
		thisMQSession.deleteAllMessagesByType((String)obj);
		return Scriptable.NOT_FOUND;
	}
	
	private void deleteAllMessagesByType(String type) throws JMSException {
		// A browser is opened for each call and closed in the finally. Only the package's
		// QueueBrowserImpl can delete messages; any other browser raises
		// UnsupportedOperationException.
		QueueBrowser browser = session.createBrowser(queue);
		try {
			if (!(browser instanceof QueueBrowserImpl)) {
				throw new UnsupportedOperationException();
			}
			((QueueBrowserImpl)browser).deleteAllMessagesByType(type);
		} finally {
			browser.close();
		}
	}
}
