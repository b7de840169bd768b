/*
 * Signs in with a raw POST to Login.do and takes the session cookie from the 302 reply. It then
 * sends a DWR plain call for getOrganizeTree and checks the callback text of the tree. The same
 * call without a valid session gets 403.
 */
package jp.co.fenritia.insuite.common.dwr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import jp.co.fenritia.insuite.TestServer;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

/** The account selector's organisation tree, called over DWR as the selector page calls it. */
public class AccountListRemoteTest {

	/**
	 * Redirects are not followed, so a 302 and its Set-Cookie header stay readable.
	 */
	private static HttpURLConnection post(String path, String cookie, String contentType, String body) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(TestServer.start() + path).openConnection();
		con.setInstanceFollowRedirects(false);
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", contentType);
		con.setRequestProperty("Cookie", cookie);
		try (OutputStream out = con.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		return con;
	}

	/** engine.js keeps its DWR session id in the DWRSESSIONID cookie and repeats it in scriptSessionId. */
	private static HttpURLConnection call(String cookie, String param) throws Exception {
		// The body uses the DWR plain-call format: one key=value per line, with the c0- keys
		// naming the script, the method and the single string parameter of call 0.
		return post("dwr/call/plaincall/AccountListRemote.getOrganizeTree.dwr", cookie + "; DWRSESSIONID=testdwr",
				"text/plain", "callCount=1\nwindowName=\nc0-scriptName=AccountListRemote\n"
						+ "c0-methodName=getOrganizeTree\nc0-id=0\nc0-param0=string:" + param + "\nbatchId=0\n"
						+ "instanceId=0\npage=%2Fhibiki%2F\nscriptSessionId=testdwr/page1\n");
	}

	@Test
	public void treeStartsAtTheRootAccountOfTheSession() throws Exception {
		HttpURLConnection login = post("Login.do", "", "application/x-www-form-urlencoded",
				"loginId=administrator&password=changethispassword&originalUrl=%2Fhibiki%2FAbout.do");
		assertEquals(302, login.getResponseCode());
		// Keeps only the name=value part of the cookie and drops its attributes.
		String cookie = login.getHeaderField("Set-Cookie").split(";")[0];

		// selectedId%3D is selectedId= URL-encoded with an empty value, so the tree starts at the
		// session's root.
		HttpURLConnection con = call(cookie, "selectedId%3D");
		assertEquals(200, con.getResponseCode());
		String reply = IOUtils.toString(con.getInputStream(), "UTF-8");
		assertTrue(reply, reply.contains("handleCallback(\"0\",\"0\",{defaultNodeType:\"Widget.CAB_AccountNode\""));
		assertTrue(reply, reply.contains(":11000000\",nodePartsType:\"company\""));
	}

	@Test
	public void callWithoutSessionIsRefused() throws Exception {
		// A cookie that names no session gets 403.
		assertEquals(403, call("HIBIKI=0", "selectedId%3D").getResponseCode());
	}
}
