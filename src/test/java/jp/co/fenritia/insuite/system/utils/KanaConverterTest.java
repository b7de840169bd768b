package jp.co.fenritia.insuite.system.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class KanaConverterTest {

	@Test
	public void halfWidthVuAndCornerBracketsConvert() {
		assertEquals("ヴァ", KanaConverter.convert("ｳﾞｧ", KanaConverter.KANA_ZENKAKU));
		assertEquals("ゔぁ", KanaConverter.convert("ｳﾞｧ", KanaConverter.KANA_ZENKAKU | KanaConverter.HIRAGANA_ZENKAKU));
		assertEquals("｢ｱ｣", KanaConverter.convert("「ア」", KanaConverter.KANA_HANKAKU));
	}
}
