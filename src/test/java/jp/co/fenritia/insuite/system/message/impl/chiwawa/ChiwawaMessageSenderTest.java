/*
 * Enqueues an event for two accounts and an attachment refresh for the same event, then polls the
 * host's events endpoint on the test server until its reply mentions the attachments request. It
 * checks that the event went to one user and one outer group, and that the refresh names the other
 * user.
 */
package jp.co.fenritia.insuite.system.message.impl.chiwawa;

import static org.junit.Assert.assertTrue;

import jp.co.fenritia.insuite.TestServer;
import jp.co.fenritia.insuite.common.account.AccountList;

import org.junit.Test;

/** Chiwawa events go through the queue to the host, signed with the shared key. */
public class ChiwawaMessageSenderTest {

	@Test
	public void eventAndAttachmentRefreshReachTheHost() throws Exception {
		TestServer.start();
		// Two account IDs in one comma-separated list.
		AccountList to = new AccountList("1000012,2000012");
		ChiwawaMessageUtil.createSimpleMessageAndEnqueue("ev1", to, "Title", "Text", "Open", "http://localhost/x");
		ChiwawaMessageUtil.enqueueAttachmentRefreshMessage(new ChiwawaAttachmentRefreshMessage("ev1"), to);
		TestServer.Browser b = new TestServer.Browser();
		String events = ChiwawaConfig.getApiBaseUrl() + "/companies/" + ChiwawaConfig.getCompanyId() + "/events";
		// Up to 100 polls at 100 ms; b.body keeps the last reply for the assertions below.
		for (int i = 0; i < 100 && !b.get(events).body.contains("/ev1/attachments "); i++) {
			Thread.sleep(100);
		}
		assertTrue(b.body, b.body.contains("/events {") && b.body.contains("\"users\":[\"chiwawa-suzuki\"]")
				&& b.body.contains("{\"outerGroupId\":\"chiwawa-development\"}"));
		assertTrue(b.body, b.body.contains("/events/ev1/attachments {") && b.body.contains("\"chiwawa-tanaka\""));
	}
}
