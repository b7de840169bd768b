/*
 * Creates an account as the administrator, then signs in as it in a second browser to change its
 * password. It checks that a mismatched confirmation is refused and that afterwards only the new
 * password signs in.
 */
package jp.co.fenritia.insuite.common.action;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import jp.co.fenritia.insuite.TestServer;

import org.junit.Test;

public class ChangePasswordActionTest {

	@Test
	public void changesOwnPasswordAndRejectsAMismatch() throws Exception {
		TestServer.Browser admin = new TestServer.Browser();
		admin.login("administrator", "changethispassword");
		// The add is committed in one post, and its login ID and password are the ones the second
		// browser uses below.
		admin.post("HBKEditAccount.do", "func", "add", "action", "commit", "loginId", "sato", "password", "old",
				"name", "Sato");

		TestServer.Browser user = new TestServer.Browser();
		assertTrue(user.login("sato", "old"));
		user.post("ChangePassword.do", "func", "changePassword", "newPassword", "new1", "newPasswordVerify", "new2");
		assertTrue(user.body, user.body.contains("新しいパスワードと確認用パスワードが一致しません。"));
		user.post("ChangePassword.do", "func", "changePassword", "newPassword", "new1", "newPasswordVerify", "new1");
		assertTrue(user.body, user.body.contains("パスワードを変更しました。"));

		// Fresh browsers carry no session, so these logins test the stored password itself.
		assertFalse(new TestServer.Browser().login("sato", "old"));
		assertTrue(new TestServer.Browser().login("sato", "new1"));
	}
}
