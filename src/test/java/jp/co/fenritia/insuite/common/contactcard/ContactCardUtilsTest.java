/*
 * Feeds full-width digits, letters and spaces to the normalizers and checks the ASCII results. A
 * field of only blanks gives an empty string, and a space inside a number raises
 * ContactCardException.
 */
package jp.co.fenritia.insuite.common.contactcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

/** Contact card fields are trimmed of full-width spaces too, then converted to ASCII and checked. */
public class ContactCardUtilsTest {

	@Test
	public void fieldsAreTrimmedConvertedAndChecked() throws Exception {
		assertEquals("03-1234-5678", ContactCardUtils.normalizeTelephoneNumber("\u3000０３-１２３４-５６７８ \u3000"));
		assertEquals("taro@example.jp", ContactCardUtils.normalizeMailAddress("\u3000ｔａｒｏ＠ｅｘａｍｐｌｅ.jp\t"));
		assertEquals("100-0001", ContactCardUtils.normalizeZipCode(" １００-０００１\u3000"));
		assertEquals("", ContactCardUtils.normalizeZipCode("\u3000 \u3000"));
		try {
			ContactCardUtils.normalizeTelephoneNumber("03\u30001234");
			fail("inner space accepted");
		} catch (ContactCardException expected) {
		}
	}
}
