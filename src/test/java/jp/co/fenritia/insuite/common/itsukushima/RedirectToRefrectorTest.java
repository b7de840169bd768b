/*
 * Opens a session-only page without a session, follows the redirect to the host's sign-in, and
 * checks that a good sign-in comes back to the page with a session. Tampered liaison messages must
 * show the liaison error page. A host session's cookie value sent as a Bearer token must go
 * through the token URL instead.
 */
package jp.co.fenritia.insuite.common.itsukushima;

import static org.junit.Assert.assertTrue;

import java.net.URLDecoder;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;

import jp.co.fenritia.insuite.TestServer.Browser;
import jp.co.fenritia.insuite.common.action.NoSessionAction;

import org.junit.Test;

/** A page without a session goes to the host's sign-in or token liaison and comes back signed in. */
public class RedirectToRefrectorTest {

	/**
	 * The trailing &host is what the registered handler accepts.
	 */
	private static final String PAGE = "AccountInfo.do?func=info&accountId=1000012&host";

	static {
		// the test start keeps the local login; only these tests' pages go to the host
		NoSessionAction.addHandler(new RedirectToRefrector() {
			@Override
			public boolean canAccept(String originalUrl, HttpServletRequest request) {
				return originalUrl.endsWith("&host");
			}
		});
	}

	@Test
	public void hostSignInReturnsToThePageWithASession() throws Exception {
		Browser b = new Browser().get(PAGE);
		String signIn = b.location;
		assertTrue(signIn, signIn.contains("/cgi-bin/custom/pcm_session_liaison.cgi?n="));
		b.post(signIn, "uid", "suzuki", "pw", "wrong");
		assertTrue(b.body, b.body.contains("The user ID or password is incorrect."));
		b.post(signIn, "uid", "suzuki", "pw", "suzuki");
		// The first hop goes back through the liaison, which redirects to the original page; the
		// second loads that page with the new session.
		b.get(b.location);
		assertTrue(b.location, b.location.endsWith("/hibiki/" + PAGE));
		b.get(b.location);
		assertTrue(b.body, b.body.contains("suzuki@localhost"));
	}

	@Test
	public void forgedMessagesShowTheLiaisonError() throws Exception {
		Browser b = new Browser().get(PAGE);
		b.post(b.location, "uid", "suzuki", "pw", "suzuki");
		// Splits the colon-separated msg the host sent back, so that its parts can be altered one
		// at a time in the forged requests.
		String[] msg = URLDecoder.decode(b.location.substring(b.location.indexOf("msg=") + 4), "UTF-8").split(":");
		for (String forged : new String[] { "liaison.do?msg=" + msg[0] + ":" + msg[1] + ":forged",
				"liaison.do?msg=99999999:" + msg[1] + ":" + msg[2], "TokenLiaison.do?msg=" + msg[0] + ":" + msg[1] + ":x:forged",
				"liaison.do?msg=x:" + msg[1] + ":" + msg[2], "TokenLiaison.do?msg=x:" + msg[1] + ":x:forged" }) {
			// Only the msg value is URL-encoded, and the page name and msg= stay as they are.
			b.get(forged.substring(0, forged.indexOf('=') + 1) + URLEncoder.encode(forged.substring(forged.indexOf('=') + 1), "UTF-8"));
			assertTrue(forged + "\n" + b.body, b.body.contains("グループウェアとのログイン連携に失敗しました。"));
		}
	}

	@Test
	public void bearerTokenOfAHostSessionLiaisesThroughTheTokenUrl() throws Exception {
		Browser host = new Browser().get(PAGE);
		host.post(host.location, "uid", "tanaka", "pw", "tanaka");
		Browser b = new Browser();
		// Reuses the host's sign-in cookie value as the Bearer token.
		b.authorization = "Bearer " + host.cookies.getCookieStore().getCookies().stream()
				.filter(c -> c.getName().equals("INSUITE-Enterprise")).findFirst().get().getValue();
		b.get(PAGE);
		assertTrue(b.location, b.location.contains("/hbk_session_liaison?n="));
		b.get(b.location).get(b.location);
		assertTrue(b.location, b.location.endsWith("/hibiki/" + PAGE));
		b.get(b.location);
		assertTrue(b.body, b.body.contains("suzuki@localhost"));
	}
}
