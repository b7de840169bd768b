/*
 * Implements the JMS MessageProducer contract on top of the DAO held by the application's message
 * queue manager, so a send becomes a DAO call rather than a broker call. Setters store
 * per-producer defaults for delivery mode, priority and time to live. Every send overload fills in
 * the arguments it lacks from those defaults and from the producer's destination field, then ends
 * in the six-argument synchronized send. That final send refuses to run after close, and it picks
 * the DAO call with or without a DatabaseSession according to whether one was passed.
 */
package jp.co.fenritia.insuite.mq;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;

import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

public class MessageProducerImpl implements MessageProducer {
	/**
	 * Resolved once per producer when the object is built, so the application's queue manager must
	 * already exist before any producer is constructed.
	 */
	private MessageQueueManager mqManager =
		Application.getHibikiApplication().getMessageQueueManager();

	private boolean disableMessageID = false;
	private boolean disableMessageTimestamp = false;
	/**
	 * Defaults follow the JMS constants: persistent delivery, default priority and a time to live
	 * of zero, which JMS treats as no expiry.
	 */
	private int deliveryMode = DeliveryMode.PERSISTENT;
	private int priority = Message.DEFAULT_PRIORITY;
	private long timeToLive = Message.DEFAULT_TIME_TO_LIVE;
	/**
	 * Null until setDestination is called; every overload without a destination argument passes
	 * this field, possibly null, on to the DAO.
	 */
	private Destination destination = null;
	/**
	 * Moves only from OPENED to CLOSED; nothing in this class moves it back.
	 */
	private int status = OPENED;

	private static final int OPENED = 0;
	private static final int CLOSED = 1;

	protected MessageProducerImpl() {
	}

	public void setDisableMessageID(boolean value) throws JMSException {
		disableMessageID = value;
	}

	public boolean getDisableMessageID() throws JMSException {
		return disableMessageID;
	}

	public void setDisableMessageTimestamp(boolean value)
		throws JMSException {
		disableMessageTimestamp = value;
	}

	public boolean getDisableMessageTimestamp() throws JMSException {
		return disableMessageTimestamp;
	}

	public void setDeliveryMode(int deliveryMode) throws JMSException {
		this.deliveryMode = deliveryMode;
	}

	public int getDeliveryMode() throws JMSException {
		return deliveryMode;
	}

	public void setPriority(int priority) throws JMSException {
		this.priority = priority;
	}

	public int getPriority() throws JMSException {
		return priority;
	}

	public void setTimeToLive(long timeToLive) throws JMSException {
		this.timeToLive = timeToLive;
	}

	public long getTimeToLive() throws JMSException {
		return timeToLive;
	}

	public Destination getDestination() throws JMSException {
		return destination;
	}

	/**
	 * Protected, so only package code or subclasses can bind the producer to a destination after
	 * it has been built.
	 */
	protected void setDestination(Destination destination)
		throws JMSException {
		this.destination = destination;
	}

	/**
	 * A second close does nothing, because the status is no longer OPENED.
	 */
	public synchronized void close() throws JMSException {
		if (status != OPENED) {
			return;
		}

		status = CLOSED;
	}

	public void send(Message message) throws JMSException {
		// The cast selects the DatabaseSession overload, because a bare null here would match both
		// the DatabaseSession and the Destination five-argument overloads and not compile.
		send((DatabaseSession) null, message, deliveryMode, priority, timeToLive);
	}

	public void send(DatabaseSession db, Message message) throws JMSException {
		send(db, message, deliveryMode, priority, timeToLive);
	}

	public void send(Message message, int deliveryMode, int priority,
		long timeToLive) throws JMSException {
		send((DatabaseSession) null, destination, message, deliveryMode, priority, timeToLive);
	}

	public void send(DatabaseSession db, Message message,
		int deliveryMode, int priority, long timeToLive) throws JMSException {
		send(db, destination, message, deliveryMode, priority, timeToLive);
	}

	public void send(Destination destination, Message message)
		throws JMSException {
		send((DatabaseSession) null, destination, message, deliveryMode, priority, timeToLive);
	}

	public void send(DatabaseSession db, Destination destination, Message message)
		throws JMSException {
		send(db, destination, message, deliveryMode, priority, timeToLive);
	}

	public void send(Destination destination, Message message,
		int deliveryMode, int priority, long timeToLive) throws JMSException {
		send((DatabaseSession) null, destination, message, deliveryMode, priority, timeToLive);
	}

	/**
	 * Synchronized on the same monitor as close, so a send cannot interleave with the status
	 * change.
	 */
	public synchronized void send(DatabaseSession db, Destination destination, Message message,
		int deliveryMode, int priority, long timeToLive) throws JMSException {
		// After close, every send fails with DAJMSException before the DAO is reached.
		if (status != OPENED) {
			throw new DAJMSException("The MessageProducer is not opened.");
		}

		// With a session the DAO receives it as its first argument; otherwise the session-free DAO
		// overload is used.
		if (db != null) {
		    mqManager.getDAO().send(db, destination, message, deliveryMode, priority, timeToLive);
		} else {
		    mqManager.getDAO().send(destination, message, deliveryMode, priority, timeToLive);
		}
	}
}
