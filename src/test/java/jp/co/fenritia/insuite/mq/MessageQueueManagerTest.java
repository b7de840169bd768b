/*
 * Exercises the database-backed JMS queue through the application's manager: round trips of text
 * and object messages, redelivery after a failing listener, holding back messages for later and
 * expired ones, and the garbage collector's purge of rows and stored files. Before each test, open
 * starts the shared test server, then takes a new connection and an auto-acknowledging session
 * from the manager's connection factory, and close shuts that connection after the test. Each test
 * uses its own queue name, which keeps their messages apart.
 */
package jp.co.fenritia.insuite.mq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;

import jp.co.fenritia.insuite.TestServer;
import jp.co.fenritia.insuite.system.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The database-backed queue, as modules use it through the application's MessageQueueManager. */
public class MessageQueueManagerTest {

	private MessageQueueManager mq;
	private Connection connection;
	private Session session;

	@Before
	public void open() throws Exception {
		TestServer.start();
		mq = Application.getHibikiApplication().getMessageQueueManager();
		connection = mq.getConnectionFactory().createConnection();
		// The session is not transacted and uses AUTO_ACKNOWLEDGE, so a receive, or a listener
		// that returns normally, acknowledges the message; the redelivery test depends on this.
		session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
	}

	@After
	public void close() throws Exception {
		// Under JMS, closing the connection also closes its session, producers and consumers.
		connection.close();
	}

	@Test
	public void textAndObjectMessagesComeBackWithTheirProperties() throws Exception {
		Queue queue = mq.createQueue("test.roundtrip");
		MessageProducer producer = session.createProducer(queue);
		TextMessage text = session.createTextMessage("こんにちは");
		text.setStringProperty("kind", "greeting");
		text.setIntProperty("count", 7);
		producer.send(text);
		producer.send(session.createObjectMessage(new ArrayList<String>(Arrays.asList("a", "b"))));

		MessageConsumer consumer = session.createConsumer(queue);
		// Two receives that wait up to five seconds each; the order of the two messages is not
		// asserted, so the next lines pick each one by its type.
		List<Message> got = Arrays.asList(consumer.receive(5000), consumer.receive(5000));
		// A null here shows the queue held exactly the two messages sent.
		assertNull(consumer.receiveNoWait());
		TextMessage t = (TextMessage) (got.get(0) instanceof TextMessage ? got.get(0) : got.get(1));
		ObjectMessage o = (ObjectMessage) (got.get(0) instanceof ObjectMessage ? got.get(0) : got.get(1));
		assertEquals("こんにちは", t.getText());
		assertEquals("greeting", t.getStringProperty("kind"));
		assertEquals(7, t.getIntProperty("count"));
		// The received text message keeps the message ID it was given when sent.
		assertEquals(text.getJMSMessageID(), t.getJMSMessageID());
		assertEquals(Arrays.asList("a", "b"), o.getObject());
	}

	@Test
	public void listenerThatThrowsGetsTheMessageAgain() throws Exception {
		Queue queue = mq.createQueue("test.redelivery");
		final List<String> seen = new CopyOnWriteArrayList<String>();
		// The listener records every delivery and throws on the first one, which leaves the
		// message unacknowledged so that it is delivered again.
		session.createConsumer(queue).setMessageListener(m -> {
			try {
				seen.add(((TextMessage) m).getText());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			if (seen.size() == 1) {
				throw new IllegalStateException("first delivery fails");
			}
		});
		// Asynchronous delivery to the listener begins only once the connection is started.
		connection.start();
		session.createProducer(queue).send(session.createTextMessage("again"));
		// Polls up to 100 times at 100 ms, about ten seconds, until the second delivery arrives.
		for (int i = 0; i < 100 && seen.size() < 2; i++) {
			Thread.sleep(100);
		}
		assertEquals(Arrays.asList("again", "again"), seen);
		// The further 1.5 s wait checks that the second, successful delivery was acknowledged and
		// not delivered a third time.
		Thread.sleep(1500);
		assertEquals("consumed after the listener returned", 2, seen.size());
	}

	@Test
	public void messagesForLaterAndExpiredOnesAreNotOffered() throws Exception {
		Queue queue = mq.createQueue("test.timing");
		MessageProducer producer = session.createProducer(queue);
		TextMessage later = session.createTextMessage("later");
		// A JMS timestamp one hour ahead marks the message for later, so it must not be offered
		// yet.
		later.setJMSTimestamp(System.currentTimeMillis() + 3600 * 1000L);
		producer.send(later);
		// Persistent, priority 4, time-to-live 1 ms; the 20 ms sleep below lets it expire before
		// the consumer looks.
		producer.send(session.createTextMessage("expired"), javax.jms.DeliveryMode.PERSISTENT, 4, 1);
		producer.send(session.createTextMessage("now"));
		Thread.sleep(20);

		MessageConsumer consumer = session.createConsumer(queue);
		assertEquals("now", ((TextMessage) consumer.receive(5000)).getText());
		// Neither the future message nor the expired one is offered.
		assertNull(consumer.receiveNoWait());
	}

	@Test
	public void garbageCollectorPurgesConsumedAndExpiredMessagesWithTheirFiles() throws Exception {
		Queue queue = mq.createQueue("test.gc");
		MessageProducer producer = session.createProducer(queue);
		// Cast to AbstractMessage to reach getObjectFilename and getMessageID, which the
		// assertions use.
		AbstractMessage consumed = (AbstractMessage) session.createTextMessage("consumed");
		AbstractMessage expired = (AbstractMessage) session.createTextMessage("expired");
		AbstractMessage waiting = (AbstractMessage) session.createTextMessage("waiting");
		producer.send(consumed);
		// Receiving this message marks it consumed before the other two are sent.
		session.createConsumer(queue).receive(5000);
		producer.send(expired, javax.jms.DeliveryMode.PERSISTENT, 4, 1);
		producer.send(waiting);
		Thread.sleep(20);

		// The purge is called directly instead of waiting for its schedule.
		new MessageDAO.GarbageCollector().purgeDiscardedRecords();
		// Stored message bodies are file names relative to the data directory.
		String data = Application.getHibikiApplication().getDataDirectory() + "/";
		assertFalse(new File(data + consumed.getObjectFilename()).exists());
		assertFalse(new File(data + expired.getObjectFilename()).exists());
		assertTrue(new File(data + waiting.getObjectFilename()).exists());
		// Only the waiting message's row should remain for this queue.
		try (java.sql.Connection c = TestServer.connect(); Statement st = c.createStatement();
				ResultSet rs = st.executeQuery("select MSG_ID from TBL_HBK_MQ_MESSAGE where QUEUE_NAME='test.gc'")) {
			assertTrue(rs.next());
			assertEquals(waiting.getMessageID(), rs.getLong(1));
			assertFalse(rs.next());
		}
	}
}
