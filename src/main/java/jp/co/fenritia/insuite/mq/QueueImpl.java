/*
 * Queue destination identified only by its name, which is set through the constructor or the
 * protected setter.
 */
package jp.co.fenritia.insuite.mq;

import javax.jms.JMSException;
import javax.jms.Queue;

public class QueueImpl extends DestinationImpl implements Queue {
	private String queueName = null;

	/**
	 * Leaves the name null until setQueueName is called.
	 */
	protected QueueImpl() {
	}

	protected QueueImpl(String queueName) {
		setQueueName(queueName);
	}

	public String getQueueName() throws JMSException {
		return queueName;
	}

	protected void setQueueName(String queueName) {
		this.queueName = queueName;
	}
}
