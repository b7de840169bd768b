package jp.co.fenritia.insuite.common.account.insuite;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Host groupware accounts keep MD5-crypt hashes ("$1$salt$hash", as crypt(3) writes them). */
public class InsuiteAccountTest {

	private static InsuiteAccount withHash(String hash) {
		InsuiteAccount account = new InsuiteAccount();
		account.setPassword(hash);
		return account;
	}

	@Test
	public void passwordIsCheckedAgainstItsCryptHash() {
		assertTrue(withHash("$1$saltsalt$qjXMvbEw8oaL.CzflDtaK/").verifyPassword("password"));
		assertFalse(withHash("$1$saltsalt$qjXMvbEw8oaL.CzflDtaK/").verifyPassword("Password"));
		assertTrue(withHash("$1$Sm@rtDB$2LMB83XahfQFDlgyhte06/").verifyPassword("パスワード"));
		assertTrue(withHash("$1$abcdefgh$znAnv9M.XU2pRYfmSs46h/").verifyPassword("x"));
		assertFalse(withHash(null).verifyPassword("password"));
	}
}
