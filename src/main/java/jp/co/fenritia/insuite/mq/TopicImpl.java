/*
 * Topic destination whose name starts as null and can only be set by package code or subclasses.
 */
package jp.co.fenritia.insuite.mq;

import javax.jms.JMSException;
import javax.jms.Topic;

public class TopicImpl extends DestinationImpl implements Topic {
	private String topicName = null;

	public String getTopicName() throws JMSException {
		return topicName;
	}

	protected void setTopicName(String topicName) {
		this.topicName = topicName;
	}
}
