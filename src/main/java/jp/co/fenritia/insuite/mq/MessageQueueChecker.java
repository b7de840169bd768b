/*
 * Health-check responder that marks a named message queue as failing when its oldest entry has
 * waited at least the configured time limit. check asks the queue DAO for the oldest timestamp in
 * that queue and compares it with a cutoff.
 */
package jp.co.fenritia.insuite.mq;

import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.ping.PingResponder;
import jp.co.fenritia.insuite.system.ping.Pong;

public class MessageQueueChecker extends PingResponder {
    private String queueName = null;
    private long timeLimit;

    public MessageQueueChecker(String queueName, long timeLimit) {
        super("message queue " + queueName);
        this.queueName = queueName;
        this.timeLimit = timeLimit;
    }

    public Pong check() throws Exception {
        // Cutoff is now minus timeLimit in milliseconds: a timeLimit of 300000 with now at 1000000
        // gives 700000.
        long fiveMinutesAgo = System.currentTimeMillis() - timeLimit;
        long oldest = Application.getHibikiApplication().getMessageQueueManager().getDAO().getOldestTimestampInQueue(queueName);
        // A zero timestamp always passes; otherwise an entry stamped at or before the cutoff
        // fails, so 650000 fails against 700000 and 750000 passes.
        if (oldest != 0 && fiveMinutesAgo >= oldest) {
            return new Pong(false, getCheckTarget().toString() + " is not being emptied.");
        } else {
            return new Pong(true, getCheckTarget().toString());
        }
    }

}
