/*
 * Builds a PNG in memory with ImageIO and uploads it as a target's image through a signed-in
 * browser. It then fetches the thumbnail link the page shows and decodes it to check its size.
 */
package jp.co.fenritia.insuite.common.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import jp.co.fenritia.insuite.TestServer;

import org.junit.Test;

public class ImageUploadActionTest {

	@Test
	public void storesAnImageAndServesItsThumbnail() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// The blank 400x240 image is wider than the thumbnail, so it has to be scaled.
		ImageIO.write(new BufferedImage(400, 240, BufferedImage.TYPE_INT_RGB), "png", png);
		TestServer.Browser b = new TestServer.Browser();
		b.login("administrator", "changethispassword");
		b.get("ImageUpload.do?target=logo");
		b.upload("ImageUpload.do", "uploadFile", "logo.png", png.toByteArray(), "action", "add", "target", "logo",
				"clientFilename", "logo.png");
		assertEquals(200, b.status);
		assertTrue(b.body, b.body.contains("func=thumb&amp;target=logo"));

		b.get("ImageUpload.do?func=thumb&target=logo");
		assertEquals(200, b.status);
		BufferedImage thumb = ImageIO.read(new ByteArrayInputStream(b.bytes));
		// Only the width is checked: 400 is scaled down to 160.
		assertEquals(160, thumb.getWidth());
	}
}
