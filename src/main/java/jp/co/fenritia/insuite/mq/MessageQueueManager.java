/*
 * Holds the message DAO and the connection factory for the queue subsystem and creates queue
 * objects by name. init builds a fresh factory and initializes the DAO from the servlet context;
 * until it runs, getConnectionFactory returns null.
 */
package jp.co.fenritia.insuite.mq;

import javax.jms.ConnectionFactory;
import javax.jms.Queue;
import javax.servlet.ServletContext;

public class MessageQueueManager {
	private MessageDAO dao = new MessageDAO();
	/**
	 * Static, so every manager instance shares one factory and the latest init replaces it.
	 */
	private static ConnectionFactoryImpl connectionFactory = null;

	public ConnectionFactory getConnectionFactory() {
		return connectionFactory;
	}

	public Queue createQueue(String queueName) {
		return new QueueImpl(queueName);
	}

	protected MessageDAO getDAO() {
		return dao;
	}

	public synchronized void init(ServletContext servletContext)
		throws Exception {
		connectionFactory = new ConnectionFactoryImpl();
		dao.init(servletContext);
	}

	/**
	 * Requires a prior init, because the factory is dereferenced here.
	 */
	public synchronized void terminate() throws Exception {
		connectionFactory.terminate();
		dao.terminate();
	}
}
