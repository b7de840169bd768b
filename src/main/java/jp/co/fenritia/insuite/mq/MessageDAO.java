/*
 * Stores messages in a database table and serializes each message body to its own file under the
 * application data directory. Sending takes the next sequence number as the message ID, writes the
 * file, then inserts a row that names the file. Receiving picks the row with the smallest priority
 * value and oldest timestamp that is undeleted, already due and not expired. It locks that row,
 * reads the file, passes the message to the consumer's listener and flags the row deleted, all in
 * one transaction. A background thread started by init later removes flagged or expired rows and
 * then their files; init must run first so the sequence and table exist, and terminate stops the
 * thread.
 */
package jp.co.fenritia.insuite.mq;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.Topic;
import javax.servlet.ServletContext;

import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.session.SessionValidator;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.DaemonThread;
import jp.co.fenritia.insuite.system.rdb.DAOException;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;
import jp.co.fenritia.insuite.system.rdb.DatabaseSessionQueryRunner;
import jp.co.fenritia.insuite.system.rdb.DbString;
import jp.co.fenritia.insuite.system.rdb.ImprovedBeanHandler;
import jp.co.fenritia.insuite.system.rdb.ImprovedScalarHandler;
import jp.co.fenritia.insuite.system.rdb.LongMapHandler;
import jp.co.fenritia.insuite.system.rdb.SequentialNumber;
import jp.co.fenritia.insuite.system.rdb.TableDefinition;
import jp.co.fenritia.insuite.system.rdb.TableUtils;
import jp.co.fenritia.insuite.system.rdb.WhereinClipper;
import jp.co.fenritia.insuite.system.utils.DateUtil;
import jp.co.fenritia.insuite.system.utils.FileUtil;

import org.apache.commons.dbutils.handlers.ArrayHandler;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Message Queue data access object class.
 *
 */
public class MessageDAO {
	/** log4j. */
	private static Log log = LogFactory.getLog(MessageDAO.class);
	/** メッセージ ID を表すシーケンス名. */
	private static final String MQ_MSG_ID = "mq_message_id";
	/** Garbage Collector. */
	private GarbageCollector garbageCollector = null;
	
	/**
	 * メッセージキューのガベージコレクタクラス.
	 *
	 */
	protected static class GarbageCollector extends DaemonThread {
		/** log4j. */
		private static Log log = LogFactory.getLog(GarbageCollector.class);
		/** 特定用のログコネクタ. */
		private final Log gclog = LogFactory.getLog(GarbageCollector.class);
		
		/** The interval to check [ms]. */
		private final long checkInterval = 60 * 1000;

		/**
		 * スレッドを起動します。
		 */
		@Override
		public void run() {
			// The setting is read in seconds, so the default 60 gives 60000 ms. Any failure while
			// reading it falls back to checkInterval, which is also 60000 ms.
			long interval;
			try {
				interval = Application.getHibikiApplication().getSystemDefault().getLong("system.mail.gc-peek-interval", 60L) * 1000;
			} catch (Exception e1) {
				interval = checkInterval;
			}

			// A do-while, so one purge runs right after start. Termination is tested only after a
			// purge and a sleep, and an interrupted sleep just starts the next round early.
			do {
				try {
					// An SQL failure is logged and does not end the thread, so the next round
					// tries again.
					purgeDiscardedRecords();
				} catch (SQLException e) {
					log.error(null, e);
				}

				try {
					sleep(interval);
				} catch(InterruptedException ignored) {
				}
			} while (! isTerminated());
		}

		/**
		 * Delete discarded database records and files.
		 * @throws SQLException Database access exception.
		 */
		protected void purgeDiscardedRecords() throws SQLException {
			// One timestamp serves both as the expiry cutoff for the select and as the start point
			// for the duration trace.
			long beginTime = System.currentTimeMillis();
			DatabaseSession db = null;
			try {
				try {
					db = Application.getHibikiApplication().getDatabaseSession();
				} catch (DAOException e) {
					log.warn("Failed to getDatabaseSession()", e);
					// Without a session nothing is purged this round; the finally block still runs
					// but finds db null.
					return;
				}

				db.beginTransaction();
				// map<MSG_ID, OBJ_FILE>
				Map<Long, String> purgeTarget = new HashMap<Long, String>();
				try {
					DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
					// Targets rows already flagged by receive or deleteAllMessagesByType, and rows
					// whose expiration has passed, e.g. expiration 5000 with beginTime 6000. The
					// map keeps each ID with its file name for the file pass after commit.
					String sql = "SELECT MSG_ID,OBJ_FILE FROM TBL_HBK_MQ_MESSAGE WHERE DEL_FLAG=1 OR JMS_EXPIRATION<?";
					purgeTarget = q.query(sql, LongMapHandler.longMapHandler(String.class), beginTime);
					if (purgeTarget.isEmpty()) {
						// Nothing to delete, so the rollback ends the empty transaction and
						// finally closes the session.
						db.rollback();
						return;
					}
					List<Object> target = new ArrayList<Object>();
					StringBuilder sb = new StringBuilder("DELETE FROM TBL_HBK_MQ_MESSAGE WHERE ");
					// WhereinClipper appends the MSG_ID condition for every selected ID to sb and
					// puts the values into target as bind parameters, so one DELETE covers them
					// all.
					WhereinClipper.singleton.makeSQL(purgeTarget.keySet(), "MSG_ID", sb, target);
					int num = q.update(sb.toString(), target.toArray());
					if (num != purgeTarget.size()) {
						// Log or ignored
					}

					db.commit();
				} catch (SQLException e) {
					// Rolling back keeps the rows, so their files stay referenced; the exception
					// goes on to run(), which logs it.
					db.rollback();
					throw e;
				}

				// Files are removed only after the commit, so a failed DELETE never leaves a row
				// whose file is gone. A file that is already missing is skipped, and the result of
				// delete is not checked.
				for (Long msgId : purgeTarget.keySet()) {
					String objFilename = purgeTarget.get(msgId);
					String absoluteFilename = Application.getHibikiApplication().getDataDirectory() + "/" + objFilename;
					File objFile = new File(absoluteFilename);
					if (objFile.exists() && objFile.isFile()) {
						objFile.delete();
						if (gclog.isTraceEnabled()) {
							gclog.trace("Message object file for msgId=" + msgId.toString() + "(" + objFilename + ") is successfully deleted.");
						}
					}
				}
			} finally {
				if (db != null) {
					db.close();
				}

				if (gclog.isTraceEnabled()) {
					gclog.trace("#purgeDiscardedRecords() took " + (System.currentTimeMillis() - beginTime) + "[ms]");
				}
			}
		}

		/**
		 * コンストラクタ.
		 */
		protected GarbageCollector() {
			super();
			setName("MQ-GarbageCollector");
		}
	}
	
	/**
	 * Receive メッセージ.
	 * @param consumer MessageConsumerImpl
	 * @param timeout timeout
	 * @return Message
	 * @throws JMSException JMSException
	 */
	protected Message receive(MessageConsumerImpl consumer, long timeout) throws JMSException {
		long breakTime;
		// A timeout of zero or less polls until a message arrives. Otherwise it polls every 100 ms
		// until the deadline and returns null when none came; for example, 250 ms allows about
		// three polls. An interrupt ends the wait at once with null and keeps the interrupt status.
		if (timeout > 0) {
			breakTime = System.currentTimeMillis() + timeout;
		} else {
			breakTime = Long.MAX_VALUE;
		}
		
		AbstractMessage message = null;
		do {
			// Each poll is a full receiveNoWait with its own transaction and listener dispatch, so
			// a returned message has already been handed to any listener and flagged deleted.
			message = (AbstractMessage) receiveNoWait(consumer);
			if (message != null) {
				return message;
			}
			
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				if (log.isTraceEnabled()) {
					log.trace("Caught InterruptedException.");
				}
				Thread.currentThread().interrupt();
				return null;
			}
		} while (System.currentTimeMillis() < breakTime);
		
		// Reached only after the deadline passes with every poll empty, so message is null here.
		return message;
	}
	
	/**
	 * Delete all messages. 
	 * @param destination Queue/Topic instance.
	 * @param type JMSType of messages to delete.
	 */
	public void deleteAllMessagesByType(Destination destination, String type) {
		// Runs the session variant in its own transaction. Any failure rolls back and is logged
		// but not rethrown, so callers cannot tell whether rows were flagged.
		DatabaseSession db = null;
		try {
			db = Application.getHibikiApplication().getDatabaseSession();
			db.beginTransaction();
			deleteAllMessagesByType(db, destination, type);
			db.commit();
		} catch (Exception e) {
			if (db != null) {
				db.rollback();
			}
			log.error(null, e);
			return;
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}
	
	/**
	 * Delete all messages. 
	 * @param db DatabaseSession instance.
	 * @param destination Queue/Topic instance.
	 * @param type JMSType of messages to delete.
	 * @throws JMSException 
	 * @throws SQLException 
	 */
	public void deleteAllMessagesByType(DatabaseSession db, Destination destination, String type) throws JMSException, SQLException {
		// A destination that is neither Queue nor Topic leaves queueName null. That binds as SQL
		// NULL and so matches no row under QUEUE_NAME=?.
		String queueName = null;
		if (destination instanceof Queue) {
			queueName = ((Queue)destination).getQueueName();
		} else if (destination instanceof Topic) {
			queueName = ((Topic)destination).getTopicName();
		}
		PreparedStatement st = null;
		try {
			// Only sets DEL_FLAG, so the rows stop being delivered at once and the garbage
			// collector removes them and their files later. This runs inside the caller's
			// transaction and does not commit.
			String sql = "UPDATE TBL_HBK_MQ_MESSAGE SET DEL_FLAG=1 WHERE QUEUE_NAME=? AND JMS_TYPE=?";
			st = db.getConnection().prepareStatement(sql);
			int idx = 1;
			st.setString(idx++, queueName);
			st.setString(idx++, DbString.convert(type));
			int num = st.executeUpdate();
			if (log.isTraceEnabled()) {
				log.trace("deleteAllMessages() deletes " + String.valueOf(num) + "messages.");
			}
		} finally {
			if (st != null) {
				st.close();
			}
		}
	}
	
	/**
	 * キューからデータを取得します。
	 * @param consumer MessageConsumerImpl
	 * @return メッセージ
	 * @throws JMSException JMSエラー
	 */
	protected Message receiveNoWait(MessageConsumerImpl consumer) throws JMSException {
		// Selectors are not applied: a non-null one is only logged, and every message in the
		// destination stays eligible.
		if (consumer.getMessageSelector() != null) {
			log.fatal("#receiveNoWait() cannot recognize messageSelector parameter.");
		}
		
		AbstractMessage message = null;
		
		// Read here so the account that consumed the message is recorded on the row when it is
		// flagged; with no request account the ID stored is 0.
		Account account = SessionValidator.getRequestAccount();
		
		String queueName = null;
		Destination destination = consumer.getDestination();
		if (destination != null) {
			if (destination instanceof Queue) {
				queueName = ((Queue)destination).getQueueName();
			} else if (destination instanceof Topic) {
				queueName = ((Topic)destination).getTopicName();
			}
		}
		if (queueName == null) {
			throw new DAJMSException("queueName is not specified.");
		}
		
		long beginTime = System.currentTimeMillis();
		DatabaseSession db = null;
		try {
			// Skip database access if there is no messages in the queue for better performance.
			if (! checkIfQueueHasMessages(queueName, beginTime)) {
				return null;
			}
			log.debug(String.format("1.begin dequeue. check queue has message, queueName:%s, beginTime:%d.", queueName, beginTime));			
			
			db = Application.getHibikiApplication().getDatabaseSession();
			db.beginTransaction();
			
			// Acquire record
			MQMessage mqMsg = getFirstMessageInQueueForUpdate(db, queueName, beginTime);
			// Null both when the queue emptied after the quick check and when another consumer
			// locked and flagged the candidate first; the rollback just ends the transaction.
			if (mqMsg == null) {
				db.rollback();
				return null;
			}
			log.debug(String.format("2.get first message from queue. msgId:%d, msgObjFile:%s.", mqMsg.getMsgId(), mqMsg.getObjFile()));
			
			// Load message object
			try {
				message = loadMessage(mqMsg.getObjFile());
			} catch (IOException e) {
				log.error("Failed to loadMessage", e);
				// Quarantine [Lower priority]
				setLowerPriority(db, mqMsg);
				// Committing the priority change keeps an unreadable message from blocking the
				// queue. For example, priority 4 becomes 5, and the message is retried only after
				// every waiting message with value 4. The row stays undeleted.
				db.commit();
				return null;
			} catch (ClassNotFoundException e) {
				log.error("Failed to loadMessage", e);
				// Quarantine [Lower priority]
				setLowerPriority(db, mqMsg);
				db.commit();
				return null;
			}
			// The exception reaches the catch below, which rolls back, so the row stays undeleted
			// and is picked again on the next receive.
			if (message == null) {
				log.error("Failed to load message object.");
				// 例外を投げてロールバック
				throw new DAJMSException("Failed to load message object", "99");
			}
			log.debug(String.format("3.make AbstractMessageObject. msgId:%d.", message.getMessageID()));
			
			// Dispatch to MessageListener
			log.debug(String.format("4.begin send message by MessageListener."));
			// The listener runs before the row is flagged and inside the open transaction, so if
			// it throws, the rollback leaves the message queued for redelivery. A
			// TransactedMessageListener receives db, so its own writes commit or roll back
			// together with the dequeue.
			MessageListener listener = consumer.getMessageListener();
			if (listener != null) {
				if (log.isTraceEnabled()) {
					log.trace("Found message listener class: " + listener.getClass().getName());
				}
				if (listener instanceof TransactedMessageListener) {
					((TransactedMessageListener)listener).onMessage(message, db);
				} else {
					listener.onMessage(message);
				}
			}
			log.debug(String.format("5.end send message by MessageListener."));
			
			// Mark as deleted
			String sql = "UPDATE TBL_HBK_MQ_MESSAGE SET DEL_FLAG=1,UPD_ACCOUNT=?,UPD_DATE=? WHERE MSG_ID=?";
			// Soft delete: the row keeps its file until the garbage collector purges both.
			PreparedStatement st = null;
			try {
				st = db.getConnection().prepareStatement(sql);
				int idx = 1;
				st.setInt(idx++, (account != null) ? account.getId() : 0);
				st.setString(idx++, DateUtil.serializeDate(new Date()));
				st.setLong(idx++, mqMsg.getMsgId());
				st.executeUpdate();
			} finally {
				if (st != null) {
					st.close();
				}
			}
			
			// The commit releases the row lock taken by the FOR UPDATE select and makes the
			// deletion visible to other consumers.
			db.commit();
			log.debug(String.format("6.end dequeue. update delFlag for message. msgId: %d", mqMsg.getMsgId()));
			
			if (log.isTraceEnabled()) {
				log.trace("Message has been successfully deleted. msgId=" + mqMsg.getMsgId());
			}
		} catch (Exception e) {
			if (db != null) {
				db.rollback();
			}
			// JMSExceptions, including the DAJMSException thrown above, pass through unchanged;
			// any other failure is logged and wrapped.
			if (e instanceof JMSException) {
				throw (JMSException)e;
			} else {
				log.error("exception when checking Message Queue " + queueName, e);
				throw new DAJMSException(e);
			}
		} finally {
			if (db != null) {
				db.close();
			}
			// Measured from before the quick check, so the warning covers the whole dequeue
			// including the listener.
			long time = System.currentTimeMillis() - beginTime;
			if (time > 1000) {
				log.warn("receiveNoWait() took " + time + "[ms] > 1000[ms] for queueName='" + queueName + "', check the TBL_HBK_MQ_MESSAGE table status.");
			}
		}
		
		return message;
	}
	
	/**
	 * Skip database access if there is no messages in the queue for better performance.
	 * @param queueName Queue name.
	 * @param now Current timestamp [ms].
	 * @return true If there is at least one message in the queue.
	 */
	@SuppressWarnings("boxing")
	private boolean checkIfQueueHasMessages(String queueName, Long now) {
		// No session is passed, so this runs outside the dequeue transaction and takes no locks.
		// It only decides whether opening a transaction is worth it.
		final DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner();
		final String fetchSql = "SELECT MSG_ID FROM TBL_HBK_MQ_MESSAGE "
			+ "WHERE DEL_FLAG=0 AND QUEUE_NAME=? AND JMS_TIMESTAMP<=? AND JMS_EXPIRATION>? ";
		Object o;
		try {
			// Uses the same conditions as the fetch in getFirstMessageInQueueForUpdate: undeleted,
			// timestamp not after now, and expiration after now. At now 1000, for example, a
			// message timestamped 2000 is not yet due. now is passed twice, once for each
			// placeholder.
			o = q.query(fetchSql, new ArrayHandler(), DbString.convert(queueName), now, now);
			// Returns true whenever the handler gives a non-null result; an SQL failure is logged
			// and treated as an empty queue.
			return (o != null);
		} catch (SQLException e) {
			log.error("failed to check message queue " + queueName, e);
			return false;
		}
	}
	
	/**
	 * Shared across calls; maps the selected MSG_ID, OBJ_FILE and JMS_PRIORITY columns onto an
	 * MQMessage.
	 */
	private static final ImprovedBeanHandler<MQMessage> mqMessageHandler
			= new ImprovedBeanHandler<MQMessage>(MQMessage.class);
	
	/**
	 * Get first waiting message to consume.
	 * @param db DatabaseSession
	 * @param queueName Queue name
	 * @param now System timestamp [ms]
	 * @return MQMessage
	 * @throws SQLException Database access exception
	 */
	@SuppressWarnings("boxing")
	private MQMessage getFirstMessageInQueueForUpdate(DatabaseSession db, String queueName, Long now) throws SQLException {
		DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
		// Ascending order: the smallest JMS_PRIORITY value wins, then the oldest timestamp, so a
		// message whose value was raised falls behind its peers. This select takes no lock.
		String fetchSql = "SELECT MSG_ID,OBJ_FILE,JMS_PRIORITY FROM TBL_HBK_MQ_MESSAGE "
				+ "WHERE DEL_FLAG=0 AND QUEUE_NAME=? AND JMS_TIMESTAMP<=? AND JMS_EXPIRATION>? ORDER BY JMS_PRIORITY,JMS_TIMESTAMP";
		MQMessage mqMsg = q.query(fetchSql, mqMessageHandler, DbString.convert(queueName), now, now);
		if (mqMsg == null) {
			return null;
		}
		
		String lockSql = "SELECT MSG_ID FROM TBL_HBK_MQ_MESSAGE WHERE DEL_FLAG=0 AND MSG_ID=? FOR UPDATE";
		// The second query locks only the chosen row and rechecks DEL_FLAG=0 under that lock, so a
		// row flagged by another consumer between the two selects yields null.
		final Long msgId = q.query(lockSql, ImprovedScalarHandler.longHandler, mqMsg.getMsgId());
		if (msgId == null) {
			return null;
		}
		
		// The stored column value goes through DbString.parse before loadMessage uses it as a
		// path.
		mqMsg.setObjFile(DbString.parse(mqMsg.getObjFile()));
		return mqMsg;
	}
	
	/**
	 * Quarantine the message by sending them to the lower priority queue.
	 * @param db DatabaseSession instance.
	 * @param mqMsg MQMessage instance.
	 * @throws SQLException 
	 */
	private void setLowerPriority(DatabaseSession db, MQMessage mqMsg) throws SQLException {
		DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner(db);
		// Raises the stored value by one. The logged new value is computed from the value read
		// earlier, so 4 is logged as 5.
		String sql = "UPDATE TBL_HBK_MQ_MESSAGE SET JMS_PRIORITY=JMS_PRIORITY+1 WHERE MSG_ID=?";
		q.update(sql, mqMsg.getMsgId());
		log.warn("increased JMS_PRIORITY value of MSG_ID=" + mqMsg.getMsgId() + " to " + ((mqMsg.getJmsPriority() + 1)));
	}
	
	/**
	 * メッセージ.
	 * @param destination キュー名
	 * @param jmsMessage メッセージ
	 * @param deliveryMode deliveryMode
	 * @param priority マッセージ優先度
	 * @param timeToLive マッセージの有効期間 [msec]
	 * @throws JMSException JMSエラー
	 */
	protected void send(Destination destination, Message jmsMessage, int deliveryMode, int priority, long timeToLive) throws JMSException {
		DatabaseSession db = null;
		// Set only once the file and row are written, so the catch deletes the file only when the
		// commit itself failed. Earlier failures have already removed it inside the inner send.
		boolean sent = false;
		try {
			db = Application.getHibikiApplication().getDatabaseSession();
			db.beginTransaction();
			send(db, destination, jmsMessage, deliveryMode, priority, timeToLive);
			sent = true;
			db.commit();
		} catch (Exception e) {
			if (db != null) {
				db.rollback();
			}
			if (sent) {
				deleteObjectFile(((AbstractMessage)jmsMessage).getObjectFilename());
			}
			if (e instanceof JMSException) {
				throw (JMSException)e;
			} else {
				if (log.isTraceEnabled()) {
					log.error(null, e);
				}
				throw new DAJMSException(e.getMessage());
			}
		} finally {
			if (db != null && db != null) {
				db.close();
			}
		}
	}
	
	/**
	 * メッセージ.
	 * @param db DatabaseSession instance
	 * @param destination キュー名
	 * @param jmsMessage メッセージ
	 * @param deliveryMode deliveryMode
	 * @param priority マッセージ優先度
	 * @param timeToLive マッセージの有効期間 [msec]
	 * @throws JMSException JMSエラー
	 */
	protected void send(DatabaseSession db, Destination destination, Message jmsMessage, int deliveryMode, int priority, long timeToLive) throws JMSException {
		// Validate message type
		if (! (jmsMessage instanceof AbstractMessage)) {
			// Only an AbstractMessage can be stored, because the message ID, object file name and
			// serialization below depend on it.
			throw new DAJMSException("Message must be AbstractMessage.");
		}
		
		AbstractMessage message = (AbstractMessage)jmsMessage;
		// Stays 0 when tracing is off; the finally block reads it only when tracing is on.
		long beginTime = 0;
		if (log.isTraceEnabled()) {
			beginTime = System.currentTimeMillis();
		}
		try {
			
			String queueName = null;
			if (destination != null) {
				if (destination instanceof Queue) {
					queueName = ((Queue)destination).getQueueName();
				} else if (destination instanceof Topic) {
					queueName = ((Topic)destination).getTopicName();
				}
			}
			if (queueName == null) {
				throw new DAJMSException("queueName is not specified.");
			}
			
			log.debug(String.format("1.begin enqueue. queueName:%s.", queueName));
			
			// Generate next message ID
			long msgId = 0;
			try {
				msgId = Application.getHibikiApplication().getNextSequentialNumber(MQ_MSG_ID);
			} catch (SQLException e) {
				throw new DAJMSException(e.getMessage());
			}
			if (log.isTraceEnabled()) {
				log.trace("Set next message ID: " + String.valueOf(msgId));
			}
			
			message.setMessageID(msgId);
			// A positive timestamp set by the caller is kept, so a message can be enqueued for a
			// later time; receive skips it until JMS_TIMESTAMP<=now.
			if (message.getJMSTimestamp() <= 0) {
				message.setJMSTimestamp(System.currentTimeMillis());
			}
			message.setJMSDeliveryMode(deliveryMode);
			message.setJMSPriority(priority);
			// Expiration counts from the message timestamp: timestamp 10000 with timeToLive 5000
			// gives 15000. Receive ignores the message from now 15000 on, and the collector purges
			// it in a run that starts after 15000.
			if (timeToLive > 0) {
				message.setJMSExpiration(message.getJMSTimestamp() + timeToLive);
			} else {
				// Force not to remove the message
				message.setJMSExpiration(999999999999999999L); //ms
			}
			log.debug(String.format("2.make AbstractMessageObject. msgId:%d, JMSTimestamp:%d, JMSExpiratio:%d", msgId, message.getJMSTimestamp(), message.getJMSExpiration()));
			
			try {
				// Order matters: saveMessage derives the file name from the message ID and stores
				// it on the message, and insertRecord then writes that name to OBJ_FILE. On
				// failure the file is removed, and undoing any inserted row is left to the
				// transaction's owner.
				saveMessage(db, message);
				insertRecord(db, queueName, message);
			} catch (Exception e) {
				log.error(e.getMessage(), e);
				deleteObjectFile(message.getObjectFilename());
				throw new DAJMSException(e.getMessage());
			}
			log.debug(String.format("3.end enqueue."));
		} finally {
			if (log.isTraceEnabled()) {
				log.trace("#send() took " + (System.currentTimeMillis() - beginTime) + "[ms]");
			}
		}
	}
	
	/**
	 * Save message object to the file system.
	 * @param db DatabaseSession instance
	 * @param message AbstractMessage
	 * @throws IOException File operation
	 */
	private String saveMessage(DatabaseSession db, AbstractMessage message) throws IOException {
		// Serializes the whole message with Java serialization, including its new ID and file
		// name. The parent directories are created before the file is opened.
		String objectFilename = generateObjectFilename(message.getMessageID());
		message.setObjectFilename(objectFilename);
		String absoluteFilename = Application.getHibikiApplication().getDataDirectory() + "/" + objectFilename;
		FileUtil.mkdirs(absoluteFilename);
		FileOutputStream fout = null;
		ObjectOutputStream oout = null;
		try {
			fout = new FileOutputStream(absoluteFilename);
			oout = new ObjectOutputStream(fout);
			oout.writeObject(message);
			oout.flush();
			if (log.isTraceEnabled()) {
				log.trace("Message has been saved to '" + objectFilename + "'");
			}
		} finally {
			if (oout != null) {
				oout.close();
			}
			if (fout != null) {
				fout.close();
			}
		}
		return objectFilename;
	}
	
	/**
	 * Load message object from the file system.
	 * @param objectFilename Object filename
	 * @return AbstractMessage
	 * @throws IOException File operation
	 * @throws ClassNotFoundException Serialization exception
	 */
	private AbstractMessage loadMessage(String objectFilename) throws IOException, ClassNotFoundException {
		// The path is relative to the data directory, as saveMessage writes it. receiveNoWait
		// answers an IOException or ClassNotFoundException from here by raising the row's priority
		// value.
		String absoluteFilename = Application.getHibikiApplication().getDataDirectory() + "/" + objectFilename;
		FileInputStream fin = null;
		ObjectInputStream oin = null;
		try {
			fin = FileUtil.getSafeInputStream(absoluteFilename);
			oin = new ObjectInputStream(fin);
			return (AbstractMessage)oin.readObject();
		} finally {
			if (oin != null) {
				oin.close();
			}
			if (fin != null) {
				fin.close();
			}
		}
	}
	
	/**
	 * Delete a message object file from the file system.
	 * @param objectFilename Object filename
	 */
	private void deleteObjectFile(String objectFilename) {
		// A missing path or a directory is skipped quietly, so calling this for a file that was
		// never written does nothing.
		File objFile = new File(Application.getHibikiApplication().getDataDirectory() + "/" + objectFilename);
		if (objFile.exists() && objFile.isFile()) {
			objFile.delete();
		}
	}
	
	/**
	 * 
	 * @param msgId メッセージID
	 * @return ファイル名
	 */
	private String generateObjectFilename(long msgId) {
		// Spreads files over subdirectories by the remainder of the ID: ID 1600 gives 1600 % 797 =
		// 6 and the name tmp/6/1600.dat.
		long hash = msgId % 797;
		StringBuilder buf = new StringBuilder();
		buf.append("tmp/");
		buf.append(hash);
		buf.append("/");
		buf.append(msgId);
		buf.append(".dat");
		return buf.toString();
	}
	
	/**
	 * データを格納します。
	 * @param db データシース
	 * @param queueName キュー名
	 * @param message メッセージ
	 * @throws DAOException DB接続エラー
	 * @throws SQLException SQLエラー
	 * @throws JMSException 共通エラー
	 */
	private void insertRecord(DatabaseSession db, String queueName, AbstractMessage message) throws DAOException, SQLException, JMSException {
		Account account = SessionValidator.getRequestAccount();
		// One timestamp string serves both the update and the registration date; account ID 0 is
		// stored when no request account is present.
		String now = DateUtil.serializeDate(new Date());
		
		String sql = "INSERT INTO TBL_HBK_MQ_MESSAGE(MSG_ID,QUEUE_NAME,JMS_CORRELATION_ID,JMS_PRIORITY,JMS_TIMESTAMP,JMS_DELIVERY_MODE,JMS_TYPE,JMS_EXPIRATION,OBJ_FILE,UPD_ACCOUNT,UPD_DATE,REG_ACCOUNT,REG_DATE) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?)";
		PreparedStatement st = null;
		try {
			st = db.getConnection().prepareStatement(sql);
			int idx = 1;
			// The bind order must follow the column list above, thirteen placeholders in total.
			st.setLong(idx++, message.getMessageID());
			st.setString(idx++, queueName);
			st.setString(idx++, DbString.convert(message.getJMSCorrelationID()));
			st.setInt(idx++, message.getJMSPriority());
			st.setLong(idx++, message.getJMSTimestamp());
			st.setInt(idx++, message.getJMSDeliveryMode());
			st.setString(idx++, DbString.convert(message.getJMSType()));
			st.setLong(idx++, message.getJMSExpiration());
			st.setString(idx++, DbString.convert(message.getObjectFilename()));
			st.setInt(idx++, (account != null) ? account.getId() : 0);
			st.setString(idx++, now);
			st.setInt(idx++, (account != null) ? account.getId() : 0);
			st.setString(idx++, now);
			st.executeUpdate();
		} finally {
			if (st != null) {
				st.close();
			}
		}
	}
	
	/**
	 * Initialize when system startup.
	 * @param servletContext ServletContext instance.
	 * @throws Exception 
	 */
	protected void init(ServletContext servletContext) throws Exception {
		// Make sure sequential number settings.
		SequentialNumber.requireSequence(MQ_MSG_ID, 1, 999999999999999999L, 100, true);

		// Make sure message table has been constructed.
		TableUtils.requireTable(getStorageTable());
		
		// Execute garbage collector
		if(servletContext != null){
			// The collector starts only when a servlet context is given. With null, the sequence
			// and table are still ensured but nothing is ever purged.
			garbageCollector = new GarbageCollector();
			garbageCollector.start();
		}
	}

	/**
	 * Destroy when system shutdown.
	 */
	protected void terminate() {
		// Its run loop checks isTerminated only after a purge and a sleep, so the thread may
		// finish up to one interval later.
		if (garbageCollector != null) {
			garbageCollector.terminate();
		}
	}
	
	/**
	 * @return Table definition.
	 */
	@SuppressWarnings("boxing")
	private TableDefinition getStorageTable() {
		// init ensures this layout through TableUtils.requireTable. MSG_ID is the primary key, so
		// each sequence number can be stored only once.
		TableDefinition tbl = new TableDefinition("TBL_HBK_MQ_MESSAGE");
		tbl.addColumn("MSG_ID", "NUMBER(18)", false);
		tbl.addColumn("QUEUE_NAME", "VARCHAR2(120)", false);
		tbl.addColumn("JMS_CORRELATION_ID", "VARCHAR2(120)", false);
		tbl.addColumn("JMS_PRIORITY", "NUMBER(5)", false, 4);
		tbl.addColumn("JMS_TIMESTAMP", "NUMBER(18)", false);
		tbl.addColumn("JMS_DELIVERY_MODE", "NUMBER(10)", false);
		tbl.addColumn("JMS_TYPE", "VARCHAR2(120)", false);
		tbl.addColumn("JMS_EXPIRATION", "NUMBER(18)", false);
		tbl.addColumn("OBJ_FILE", "VARCHAR2(120)", false);
		tbl.addCommonColumns();
		tbl.setPrimaryKey("MSG_ID");
		return tbl;
	}

	public long getOldestTimestampInQueue(String queueName) throws SQLException {
		final DatabaseSessionQueryRunner q = new DatabaseSessionQueryRunner();
		final String sql = "SELECT MIN(JMS_TIMESTAMP) FROM TBL_HBK_MQ_MESSAGE "
				+ "WHERE DEL_FLAG=0 AND QUEUE_NAME=? ";
				
				// Includes expired rows and rows not yet due, since only DEL_FLAG and the queue
				// name filter. MIN over no rows gives null, which is returned as 0.
				Long n = q.query(sql, ImprovedScalarHandler.longHandler,  queueName);
		return (n == null) ? 0L : (long)n;
	}
	
}
