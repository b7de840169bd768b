/*
 * Checks that MessageQueue.do, opened without signing in, replies 200 with a bare count of unsent
 * messages as its whole body.
 */
package jp.co.fenritia.insuite.common.action;

import static org.junit.Assert.assertTrue;

import jp.co.fenritia.insuite.TestServer;

import org.junit.Test;

public class MessageQueueActionTest {

	@Test
	public void showsTheNumberOfUnsentMessages() throws Exception {
		TestServer.Browser b = new TestServer.Browser().get("MessageQueue.do");
		assertTrue(b.body, b.status == 200 && b.body.matches("[0-9]+"));
	}
}
