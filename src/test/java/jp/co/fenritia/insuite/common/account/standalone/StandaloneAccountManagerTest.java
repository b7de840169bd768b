package jp.co.fenritia.insuite.common.account.standalone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import jp.co.fenritia.insuite.TestServer;
import jp.co.fenritia.insuite.common.account.aggregate.AggregateAccountManager;
import jp.co.fenritia.insuite.common.account.Account;
import jp.co.fenritia.insuite.common.account.AccountList;
import jp.co.fenritia.insuite.system.Application;
import jp.co.fenritia.insuite.system.HibikiApplication;
import jp.co.fenritia.insuite.system.rdb.DatabaseSession;

import org.junit.Test;

/** The stand-alone accounts, as modules reach them through the application's account manager. */
public class StandaloneAccountManagerTest {

	@Test
	public void createdAccountIsFoundAndChecksItsPassword() throws Exception {
		TestServer.start();
		HibikiApplication app = Application.getHibikiApplication();
		StandaloneAccountManager manager = (StandaloneAccountManager) ((AggregateAccountManager) app.getAccountManager())
				.getAccountManager(StandaloneAccountManager.class);
		Locale locale = app.getSystemLocale();
		StandaloneAccount account = manager.newAccount(0);
		account.setType(1);
		account.setLocale(locale);
		account.setTimeZone(app.getSystemTimeZone());
		account.setLoginId("hanako");
		account.setName(locale, "山田花子");
		account.setPhoneticName(locale, "やまだはなこ");
		account.setPassword("secret1");
		manager.updateAccount(account);

		Account found = manager.findByLoginId("hanako");
		assertEquals(account.getId(), found.getId());
		assertEquals("山田花子", found.getName(locale));
		AccountList byName = manager.findByName(new String[] { "花子" }, 0, 1);
		assertEquals(1, byName.size());
		assertEquals(account.getId(), ((Account) byName.get(0)).getId());
		assertEquals(1, manager.findByName(new String[] { "はなこ" }, 0, 1).size());

		assertNotNull(manager.verifyPassword("hanako", "secret1"));
		assertNull(manager.verifyPassword("hanako", "wrong"));
		manager.changePassword(found, "secret2");
		assertNull(manager.verifyPassword("hanako", "secret1"));
		assertNotNull(manager.verifyPassword("hanako", "secret2"));

		manager.delete(found);
		assertNull(manager.findByLoginId("hanako"));
	}

	@Test
	public void groupInAGroupListsMembersAndOwnersAtEveryDepth() throws Exception {
		TestServer.start();
		HibikiApplication app = Application.getHibikiApplication();
		StandaloneAccountManager manager = (StandaloneAccountManager) ((AggregateAccountManager) app.getAccountManager())
				.getAccountManager(StandaloneAccountManager.class);
		StandaloneAccount[] accounts = new StandaloneAccount[3];
		for (int i = 0; i < accounts.length; i++) {
			accounts[i] = manager.newAccount(0);
			accounts[i].setType(i < 2 ? 2 : 1);
			accounts[i].setLocale(app.getSystemLocale());
			accounts[i].setTimeZone(app.getSystemTimeZone());
			accounts[i].setLoginId("nested" + i);
			accounts[i].setName(app.getSystemLocale(), "nested" + i);
			manager.updateAccount(accounts[i]);
		}
		try (DatabaseSession db = app.getDatabaseSession()) {
			db.beginTransaction();
			manager.setMembers(db, accounts[0], new AccountList(new int[] { accounts[1].getId() }));
			manager.setMembers(db, accounts[1], new AccountList(new int[] { accounts[2].getId() }));
			db.commit();
		}
		assertTrue(accounts[0].getSubordinateAccountList(0).contains(accounts[2].getId()));
		assertTrue(accounts[2].getSuperordinateAccountList(0).contains(accounts[0].getId()));
	}
}
