package jp.co.fenritia.insuite.mq;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jms.Connection;
import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Connection to the database-backed queue. While started, a MessageBroker thread polls the
 * consumers registered here and hands their messages to their listeners.
 */
public class ConnectionImpl implements Connection {
	private static Log log = LogFactory.getLog(ConnectionImpl.class);

	private final ConnectionFactoryImpl factory;
	private String userName = null;
	private String password = null;
	private String clientID = null;
	private ExceptionListener exceptionListener = null;
	/** Consumers of this connection; the broker thread iterates it while others add and remove. */
	private final List<MessageConsumerImpl> consumerList = new CopyOnWriteArrayList<MessageConsumerImpl>();
	/** Running broker, null while stopped. */
	private MessageBroker broker = null;
	private boolean closed = false;

	protected ConnectionImpl(ConnectionFactoryImpl factory) {
		this.factory = factory;
	}

	protected void setUserName(String userName) {
		this.userName = userName;
	}

	protected void setPassword(String password) {
		this.password = password;
	}

	public Session createSession(boolean transacted, int acknowledgeMode) throws JMSException {
		checkOpened();
		if (transacted) {
			throw new DAJMSException("transacted sessions are not supported", DAJMSException.ERR_UNSUPPORTED_OPERATIONS);
		}
		return new SessionImpl(this, acknowledgeMode);
	}

	public String getClientID() throws JMSException {
		return clientID;
	}

	public void setClientID(String clientID) throws JMSException {
		this.clientID = clientID;
	}

	public ConnectionMetaData getMetaData() throws JMSException {
		throw new DAJMSException("not supported", DAJMSException.ERR_UNSUPPORTED_OPERATIONS);
	}

	public ExceptionListener getExceptionListener() throws JMSException {
		return exceptionListener;
	}

	public void setExceptionListener(ExceptionListener listener) throws JMSException {
		this.exceptionListener = listener;
	}

	/**
	 * Starts the broker thread and registers with the factory, so that the queue manager's
	 * terminate stops it. Starting a started connection has no effect.
	 */
	public synchronized void start() throws JMSException {
		checkOpened();
		if (broker != null) {
			return;
		}
		broker = new MessageBroker(this);
		broker.start();
		factory.addToActiveList(this);
		if (log.isTraceEnabled()) {
			log.trace("connection started: " + this);
		}
	}

	/**
	 * Stops the broker thread and waits for it to end (except on the broker thread itself).
	 * Stopping a stopped connection has no effect.
	 */
	public void stop() throws JMSException {
		// The lock is not held while waiting, so a listener may still call this connection.
		final MessageBroker b;
		synchronized (this) {
			b = broker;
			broker = null;
		}
		if (b == null) {
			return;
		}
		if (Thread.currentThread() == b) {
			// Called from a listener on the broker thread, which cannot wait for itself to end.
			new Thread(new Runnable() {
				public void run() {
					b.terminate();
				}
			}, "MQ-MessageBroker-stop").start();
		} else {
			b.terminate();
		}
		if (log.isTraceEnabled()) {
			log.trace("connection stopped: " + this);
		}
	}

	public void close() throws JMSException {
		synchronized (this) {
			if (closed) {
				return;
			}
			closed = true;
		}
		stop();
		consumerList.clear();
		factory.removeFromActiveList(this);
	}

	public ConnectionConsumer createConnectionConsumer(Destination destination, String messageSelector,
			ServerSessionPool sessionPool, int maxMessages) throws JMSException {
		throw new DAJMSException("not supported", DAJMSException.ERR_UNSUPPORTED_OPERATIONS);
	}

	public ConnectionConsumer createDurableConnectionConsumer(Topic topic, String subscriptionName,
			String messageSelector, ServerSessionPool sessionPool, int maxMessages) throws JMSException {
		throw new DAJMSException("not supported", DAJMSException.ERR_UNSUPPORTED_OPERATIONS);
	}

	/**
	 * @return consumers registered with this connection (MessageConsumer elements)
	 */
	protected List getConsumerList() {
		return consumerList;
	}

	protected void addConsumer(MessageConsumerImpl consumer) {
		if (!consumerList.contains(consumer)) {
			consumerList.add(consumer);
		}
	}

	protected void removeConsumer(MessageConsumerImpl consumer) {
		consumerList.remove(consumer);
	}

	private void checkOpened() throws JMSException {
		if (closed) {
			throw new javax.jms.IllegalStateException("The Connection is closed.");
		}
	}
}
