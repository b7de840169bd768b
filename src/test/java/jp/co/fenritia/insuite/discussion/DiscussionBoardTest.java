/*
 * Creates a board in a temporary folder for account 11000001 and posts one message. It then
 * reopens the board by its id, reads the messages, deletes the one message and checks that the
 * list is empty.
 */
package jp.co.fenritia.insuite.discussion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import jp.co.fenritia.insuite.TestServer;
import jp.co.fenritia.insuite.system.Application;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DiscussionBoardTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void createsABoardPostsToItListsAndDeletes() throws Exception {
		TestServer.start();
		DiscussionBoard board = new DiscussionBoard(tmp.getRoot().getPath() + "/board",
				Application.getHibikiApplication().getAccountManager().getAccountInstance(11000001));
		Message message = board.newMessage();
		message.setTitle("title");
		message.setMessage("hello");
		message.setWriterAccountId(11000001);
		// postMessage returns the new message's number, which is 1 on an empty board.
		assertEquals(1, board.postMessage(message));

		// Reopening by id reads the board back from its folder instead of reusing the first
		// object.
		DiscussionBoard again = new DiscussionBoard(board.getBoardId());
		List<Message> messages = again.getMessageList(1, DiscussionBoard.SEARCH_BACKWARD, 10);
		assertEquals("hello", messages.get(0).getMessage());
		again.deleteMessage(messages.get(0));
		assertTrue(again.getMessageList(1, DiscussionBoard.SEARCH_BACKWARD, 10).isEmpty());
	}
}
