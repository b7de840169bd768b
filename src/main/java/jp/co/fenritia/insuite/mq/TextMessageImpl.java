/*
 * JMS text message whose body is a single String field; clearBody resets it to null.
 */
package jp.co.fenritia.insuite.mq;

import javax.jms.JMSException;
import javax.jms.TextMessage;

public class TextMessageImpl extends AbstractMessage implements TextMessage {
	private static final long serialVersionUID = -2380732660904341243L;

	private String text = null;

	/**
	 * Protected, so instances come only from package code or subclasses.
	 */
	protected TextMessageImpl() {
	}

	@Override
	public void clearBody() throws JMSException {
	    text = null;
	}

	public void setText(String text) throws JMSException {
	    this.text = text;
	}

	public String getText() throws JMSException {
	    return text;
	}

}
