/*
 * Implements a JMS consumer that registers itself with its session's connection when it is
 * constructed and deregisters on close. The receive methods delegate to the DAO of the
 * application's MessageQueueManager, passing this consumer. They throw DAJMSException once the
 * consumer is closed. The message listener is read and written under the instance lock, which
 * matters because MessageBroker reads it from its own thread to decide whether to poll this
 * consumer.
 */
package jp.co.fenritia.insuite.mq;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;

import jp.co.fenritia.insuite.system.Application;

public class MessageConsumerImpl implements MessageConsumer {

    /**
     * The manager is fetched from the application singleton when each instance is constructed, so
     * the application must already be initialized.
     */
    private MessageQueueManager mqManager = Application.getHibikiApplication().getMessageQueueManager();
    private SessionImpl session = null;
    private Destination destination = null;
    private String messageSelector = null;
    private MessageListener messageListener = null;

    /**
     * The status starts as OPENED and changes to CLOSED only in close, with no way to reopen.
     */
    private int status = OPENED;
    private static final int OPENED = 0;
    private static final int CLOSED = 1;

    protected MessageConsumerImpl(SessionImpl session) {
        this.session = session;

        // ConnectionImplに登録
        session.getConnection().addConsumer(this);
    }

    protected Destination getDestination() throws JMSException {
        return this.destination;
    }

    /**
     * The destination and selector are assigned by package code after construction and start as
     * null.
     */
    protected void setDestination(Destination destination) throws JMSException {
        this.destination = destination;
    }

    public String getMessageSelector() throws JMSException {
        return this.messageSelector;
    }

    protected void setMessageSelector(String messageSelector) {
        this.messageSelector = messageSelector;
    }

    public synchronized MessageListener getMessageListener() throws JMSException {
        return this.messageListener;
    }

    public synchronized void setMessageListener(MessageListener listener) throws JMSException {
        this.messageListener = listener;
    }

    /*
     *
     * (非 Javadoc)
     *
     * @see javax.jms.MessageConsumer#receive()
     */
    public Message receive() throws JMSException {
        // A timeout of 0 is passed to the DAO unchanged, so what 0 means is decided there.
        return receive(0);
    }

    /*
     *
     * (非 Javadoc)
     *
     * @see javax.jms.MessageConsumer#receive(long)
     */
    public Message receive(long timeout) throws JMSException {
        if (status != OPENED) {
            throw new DAJMSException("The MessageProducer is not opened.");
        }

        return mqManager.getDAO().receive(this, timeout);
    }

    public Message receiveNoWait() throws JMSException {
        if (status != OPENED) {
            throw new DAJMSException("The MessageProducer is not opened.");
        }

        return mqManager.getDAO().receiveNoWait(this);
    }

    public void close() throws JMSException {
        // A second close does nothing, because the status is no longer OPENED.
        if (status != OPENED) {
            return;
        }

        // The status is set before deregistering, so receive calls fail even while removeConsumer
        // is still running.
        status = CLOSED;

        session.getConnection().removeConsumer(this);
    }

}
