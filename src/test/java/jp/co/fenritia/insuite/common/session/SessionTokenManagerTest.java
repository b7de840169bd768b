/*
 * Writes token rows straight into the table with dates serialized by DateUtil, then loads them
 * through SessionTokenManager. It checks each field, the expired flag, and null for an unknown or
 * null token.
 */
package jp.co.fenritia.insuite.common.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Date;

import jp.co.fenritia.insuite.TestServer;
import jp.co.fenritia.insuite.system.utils.DateUtil;

import org.junit.Test;

/** Bearer tokens stored with their dates as GMT strings, as refreshToken writes them. */
public class SessionTokenManagerTest {

	/**
	 * Uses the registration date for both REG_DATE and UPD_DATE.
	 */
	private static void insert(String token, int sessionId, Date reg, Date exp) throws Exception {
		try (Connection c = TestServer.connect(); PreparedStatement st = c.prepareStatement(
				"insert into TBL_HBK_SESSION_TOKEN (TOKEN,SESSION_ID,REG_DATE,UPD_DATE,EXP_DATE) values (?,?,?,?,?)")) {
			st.setString(1, token);
			st.setInt(2, sessionId);
			st.setString(3, DateUtil.serializeDate(reg));
			st.setString(4, DateUtil.serializeDate(reg));
			st.setString(5, DateUtil.serializeDate(exp));
			st.executeUpdate();
		}
	}

	@Test
	public void storedTokenLoadsWithItsDatesAndExpiry() throws Exception {
		TestServer.start();
		// Truncates to whole seconds, so that dates read back from the stored strings compare
		// equal.
		long now = System.currentTimeMillis() / 1000 * 1000;
		// One hour back and 24 hours ahead, so this token is live now.
		Date reg = new Date(now - 3600 * 1000L);
		Date exp = new Date(now + 24 * 3600 * 1000L);
		insert("bearer-live", 42, reg, exp);
		// This one expired one second ago.
		insert("bearer-old", 43, reg, new Date(now - 1000));

		SessionToken token = SessionTokenManager.loadToken("bearer-live");
		assertEquals("bearer-live", token.getToken());
		assertEquals(42, token.getSessionId());
		assertEquals(reg, token.getRegDate());
		assertEquals(reg, token.getUpdDate());
		assertEquals(exp, token.getExpDate());
		assertFalse(token.isExpired());
		assertTrue(SessionTokenManager.loadToken("bearer-old").isExpired());
		assertNull(SessionTokenManager.loadToken("bearer-none"));
		// A token with no row and a null token both give null rather than an exception.
		assertNull(SessionTokenManager.loadToken(null));
	}
}
