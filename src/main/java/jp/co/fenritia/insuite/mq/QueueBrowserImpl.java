/*
 * QueueBrowser for a queue and an optional message selector whose enumeration is not supported.
 * Its one working operation is deleteAllMessagesByType, which hands the queue and a type to the
 * message DAO. The queue manager is looked up from the application when each browser is
 * constructed.
 */
package jp.co.fenritia.insuite.mq;

import java.util.Enumeration;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueBrowser;

import jp.co.fenritia.insuite.system.Application;

public class QueueBrowserImpl implements QueueBrowser {
	private MessageQueueManager mqManager =
		Application.getHibikiApplication().getMessageQueueManager();

	private Queue queue = null;
	private String messageSelector = null;

	protected QueueBrowserImpl(Queue queue, String messageSelector) {
		this.queue = queue;
		this.messageSelector = messageSelector;
	}

	public Queue getQueue() throws JMSException {
		return queue;
	}

	public String getMessageSelector() throws JMSException {
		return messageSelector;
	}

	/**
	 * Throws UnsupportedOperationException, an unchecked exception, rather than a JMSException.
	 */
	public Enumeration getEnumeration() throws JMSException {
		throw new UnsupportedOperationException();
	}

	/**
	 * Empty, since the browser holds no resources of its own.
	 */
	public void close() throws JMSException {
	}

	/**
	 * Passes the queue held by this browser, so only that queue's messages of the given type are
	 * affected.
	 */
	public void deleteAllMessagesByType(String type) {
		mqManager.getDAO().deleteAllMessagesByType(queue, type);
	}
}
