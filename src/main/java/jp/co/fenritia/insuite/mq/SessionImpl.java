/*
 * Creates the messages, producers, consumers and browsers for one ConnectionImpl, with only object
 * and text messages and only queues supported. Consumers it creates go into its own list, so that
 * close can remove each of them from the connection. After close, checkOpened makes the creating
 * methods refuse, while unsupported features throw DAJMSException. Transaction calls fail because
 * the session is never transacted.
 */
package jp.co.fenritia.insuite.mq;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

/**
 * Non-transacted session of a ConnectionImpl. Messages are stored and taken by MessageDAO, which
 * marks each one consumed as it is received, so there is nothing to commit or roll back.
 */
public class SessionImpl implements Session {
	private final ConnectionImpl connection;
	/**
	 * Only reported back by getAcknowledgeMode; this class does not act on it.
	 */
	private final int acknowledgeMode;
	/** Consumers made by this session; close removes them from the connection. */
	private final List<MessageConsumerImpl> consumers = new CopyOnWriteArrayList<MessageConsumerImpl>();
	/**
	 * Set once by close and never reset, so a closed session stays closed.
	 */
	private boolean closed = false;

	protected SessionImpl(ConnectionImpl connection, int acknowledgeMode) {
		this.connection = connection;
		this.acknowledgeMode = acknowledgeMode;
	}

	protected ConnectionImpl getConnection() {
		return connection;
	}

	/**
	 * Only object and text bodies are supported here; plain, bytes, map and stream messages all
	 * throw.
	 */
	public BytesMessage createBytesMessage() throws JMSException {
		throw unsupported();
	}

	public MapMessage createMapMessage() throws JMSException {
		throw unsupported();
	}

	public Message createMessage() throws JMSException {
		throw unsupported();
	}

	public ObjectMessage createObjectMessage() throws JMSException {
		checkOpened();
		return new ObjectMessageImpl();
	}

	public ObjectMessage createObjectMessage(Serializable object) throws JMSException {
		// Goes through createObjectMessage() so the closed check applies before setObject stores
		// the payload.
		ObjectMessage message = createObjectMessage();
		message.setObject(object);
		return message;
	}

	public StreamMessage createStreamMessage() throws JMSException {
		throw unsupported();
	}

	public TextMessage createTextMessage() throws JMSException {
		checkOpened();
		return new TextMessageImpl();
	}

	public TextMessage createTextMessage(String text) throws JMSException {
		TextMessage message = createTextMessage();
		message.setText(text);
		return message;
	}

	public boolean getTransacted() throws JMSException {
		// Always false, matching the refusal of transacted sessions in
		// ConnectionImpl.createSession.
		return false;
	}

	public int getAcknowledgeMode() throws JMSException {
		return acknowledgeMode;
	}

	public void commit() throws JMSException {
		// Throws rather than doing nothing, because commit on a non-transacted session is an
		// illegal state in JMS.
		throw new javax.jms.IllegalStateException("The Session is not transacted.");
	}

	public void rollback() throws JMSException {
		throw new javax.jms.IllegalStateException("The Session is not transacted.");
	}

	/**
	 * Unregisters this session's consumers from the connection, so the broker no longer polls
	 * them. Closing a closed session has no effect.
	 */
	public synchronized void close() throws JMSException {
		// Repeat calls return here, so each consumer is removed only once.
		if (closed) {
			return;
		}
		closed = true;
		// Removes each consumer from the connection's polled list; removing one the connection
		// never held just returns false.
		for (MessageConsumerImpl consumer : consumers) {
			connection.removeConsumer(consumer);
		}
		// Clears the session's own list last, once the connection no longer holds any of these
		// consumers.
		consumers.clear();
	}

	public void recover() throws JMSException {
		throw unsupported();
	}

	public MessageListener getMessageListener() throws JMSException {
		throw unsupported();
	}

	public void setMessageListener(MessageListener listener) throws JMSException {
		throw unsupported();
	}

	/**
	 * Refused with an unchecked exception because run cannot declare JMSException.
	 */
	public void run() {
		throw new UnsupportedOperationException();
	}

	public MessageProducer createProducer(Destination destination) throws JMSException {
		checkOpened();
		// The producer gets only the destination and is not tied to this session or its
		// connection.
		MessageProducerImpl producer = new MessageProducerImpl();
		producer.setDestination(destination);
		return producer;
	}

	public MessageConsumer createConsumer(Destination destination) throws JMSException {
		return createConsumer(destination, null);
	}

	/**
	 * Synchronized with close, so the closed check and the add cannot interleave with close
	 * walking the list.
	 */
	public synchronized MessageConsumer createConsumer(Destination destination, String messageSelector) throws JMSException {
		checkOpened();
		MessageConsumerImpl consumer = new MessageConsumerImpl(this);
		consumer.setDestination(destination);
		consumer.setMessageSelector(messageSelector);
		// Tracked in this session's list so that close can later remove it from the connection.
		consumers.add(consumer);
		return consumer;
	}

	public MessageConsumer createConsumer(Destination destination, String messageSelector, boolean noLocal) throws JMSException {
		// noLocal is ignored; it matters only for topics, which this session does not create.
		return createConsumer(destination, messageSelector);
	}

	public Queue createQueue(String queueName) throws JMSException {
		// Skips the closed check and builds a new QueueImpl on every call, so two calls with the
		// same name return distinct objects.
		return new QueueImpl(queueName);
	}

	public Topic createTopic(String topicName) throws JMSException {
		throw unsupported();
	}

	public TopicSubscriber createDurableSubscriber(Topic topic, String name) throws JMSException {
		throw unsupported();
	}

	public TopicSubscriber createDurableSubscriber(Topic topic, String name, String messageSelector, boolean noLocal) throws JMSException {
		throw unsupported();
	}

	public QueueBrowser createBrowser(Queue queue) throws JMSException {
		// Delegates with a null selector, so the closed check in the two-argument form still
		// applies.
		return createBrowser(queue, null);
	}

	public QueueBrowser createBrowser(Queue queue, String messageSelector) throws JMSException {
		checkOpened();
		return new QueueBrowserImpl(queue, messageSelector);
	}

	public TemporaryQueue createTemporaryQueue() throws JMSException {
		throw unsupported();
	}

	public TemporaryTopic createTemporaryTopic() throws JMSException {
		throw unsupported();
	}

	public void unsubscribe(String name) throws JMSException {
		throw unsupported();
	}

	private void checkOpened() throws JMSException {
		if (closed) {
			throw new javax.jms.IllegalStateException("The Session is closed.");
		}
	}

	private static JMSException unsupported() {
		// Returned rather than thrown, so call sites write throw unsupported() and every method
		// visibly ends in a throw.
		return new DAJMSException("not supported", DAJMSException.ERR_UNSUPPORTED_OPERATIONS);
	}
}
