/*
 * Checks that ImageLogo.do sends a location's PNG logo and falls back to a GIF for an unknown
 * location.
 */
package jp.co.fenritia.insuite.common.action;

import static org.junit.Assert.assertEquals;

import jp.co.fenritia.insuite.TestServer;

import org.junit.Test;

public class ImageLogoActionTest {

	@Test
	public void servesTheLogoOfALocationElseTheBlankImage() throws Exception {
		TestServer.Browser b = new TestServer.Browser();
		b.login("administrator", "changethispassword");
		b.get("ImageLogo.do?location=hibiki");
		assertEquals(200, b.status);
		// PNG files carry the letters PNG at offsets 1 to 3 of their signature, and GIF files
		// start with GIF.
		assertEquals("PNG", new String(b.bytes, 1, 3, "US-ASCII"));
		b.get("ImageLogo.do?location=nowhere");
		assertEquals("GIF", new String(b.bytes, 0, 3, "US-ASCII"));
	}
}
