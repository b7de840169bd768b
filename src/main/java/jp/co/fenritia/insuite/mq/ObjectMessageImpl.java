/*
 * JMS object message that keeps its payload in a single field; clearBody resets it to null.
 */
package jp.co.fenritia.insuite.mq;

import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.ObjectMessage;

public class ObjectMessageImpl extends AbstractMessage implements ObjectMessage {
	private static final long serialVersionUID = 6983435312128863057L;

    /**
     * Only setObject and clearBody assign it, so it holds a Serializable or null and the cast in
     * getObject cannot fail.
     */
    private Object object = null;

	@Override
	public void clearBody() throws JMSException {
	    object = null;
	}

	public void setObject(Serializable object) throws JMSException {
	    this.object = object;
	}

	public Serializable getObject() throws JMSException {
	    return (Serializable) object;
	}

}
