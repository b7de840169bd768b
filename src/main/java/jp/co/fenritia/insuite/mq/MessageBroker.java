/*
 * Runs a daemon thread that polls every consumer of one connection. A consumer is polled with
 * receiveNoWait only when it has a message listener, and each message received counts as one. When
 * a pass finds no messages, the thread sleeps for the configured peek interval. When a pass finds
 * messages, it loops again without delay. After an exception it waits 30 seconds, and it stops
 * once isTerminated is true.
 */
package jp.co.fenritia.insuite.mq;

import java.util.Iterator;
import java.util.List;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;

import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.DaemonThread;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * メッセージを処理するスレッド
 */
public class MessageBroker extends DaemonThread {
    /** ロガー */
    private static Log log = LogFactory.getLog(MessageBroker.class);

    /** 待ち受けているコネクション */
    private ConnectionImpl connection = null;

    /** メッセージブローカがメッセージの有無をチェックする間隔(msec) */
    private static final int CHECK_INTERVAL = 1000;

    protected MessageBroker(ConnectionImpl connection) {
        this.connection = connection;
        this.setName("MQ-MessageBroker");
    }

    /**
     * Returns 1 if a message was taken from the consumer and 0 otherwise, including when receiving
     * fails; a failure is logged rather than thrown.
     */
    private int checkMessage(MessageConsumerImpl consumer) {
        try {
            if (consumer.getMessageListener() == null) {
                // リスナーが設定されていない
                return 0;
            }

            Message message = consumer.receiveNoWait();
            if (message == null) return 0;

            return 1;
        } catch (JMSException e) {
            log.error(e.getMessage(), e);
            return 0;
        }
    }

    /**
     * Sums checkMessage over the connection's consumers, so 3 consumers that each yield a message
     * give 3. A consumer that is not a MessageConsumerImpl is logged and counted as 0.
     */
    private int iterateConsumer() {
        List consumerList = connection.getConsumerList();
        int num = 0;
        for (Iterator itr = consumerList.iterator(); itr.hasNext();) {
            MessageConsumer consumer = (MessageConsumer) itr.next();
            if (consumer instanceof MessageConsumerImpl) {
                num += checkMessage((MessageConsumerImpl) consumer);
            } else {
                log.fatal("MessaceBroker is not an instanceof MessageBrokerImpl.");
            }
        }
        return num;
    }

    public void run() {
        if (log.isTraceEnabled()) {
            log.trace("MessageBroker thread is started.");
        }
        // The do-while runs at least one pass even if termination was requested before the thread
        // started.
        do {
            long interval = 0;
            try {
                int num = iterateConsumer();
                if (num == 0) {
                    // The configured value is in seconds and defaults to 1, so an unset key gives
                    // a 1000 ms sleep and a value of 5 gives 5000 ms.
                    interval = Application.getHibikiApplication().getSystemDefault().getInteger("system.mail.broker-peek-interval", 1) * 1000;
                }
            } catch (Exception e) {
                interval = 30 * 1000;
                log.error("MessageBroker thread has occured exception.", e);
                log.error("Wait " + interval + "msec.");
            }
            try {
                // An interval of 0 means the previous pass found messages. An interrupt only ends
                // the sleep early, and termination is checked afterwards.
                Thread.sleep(interval);
            } catch (InterruptedException ignore) {
            }
        } while (!isTerminated());
        if (log.isTraceEnabled()) {
            log.trace("MessageBroker thread is terminated.");
        }
    }
}
