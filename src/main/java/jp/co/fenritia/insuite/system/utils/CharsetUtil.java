/*
 * Encodes text into a chosen character set, substituting replacement bytes for characters it
 * cannot map, and picks the first charset from a list that can encode a whole text. forceEncoding
 * returns the encoded bytes packed into a String through ISO-8859-1, one char per byte, so the
 * byte values survive. guessCharset tries the names in order, so list order sets priority.
 */
package jp.co.fenritia.insuite.system.utils;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.UnsupportedCharsetException;
import java.util.SortedMap;

public class CharsetUtil {
	private static final String[] defaultCharsets = {
		"Shift_JIS",
		"GB2312",
		"EUC-KR",
		"TIS-620",
		"KOI8-R",
		"Big5",
		"ISO-8859-1",
		"ISO-8859-2",
		"ISO-8859-3",
		"ISO-8859-4",
		"ISO-8859-5",
		"ISO-8859-6",
		"ISO-8859-7",
		"ISO-8859-8",
		"ISO-8859-9",
		"ISO-8859-13",
		"ISO-8859-15",
		"US-ASCII",
		"windows-1250",
		"windows-1251",
		"windows-1252",
		"windows-1253",
		"windows-1254",
		"windows-1255",
		"windows-1256",
		"windows-1257",
		"windows-1258",
		"x-ISCII91",
		"x-mswin-936",
		"x-windows-949",
		"x-windows-950"
	};
	/**
	 * Installed as the encoder's replacement only when the target charset accepts these bytes as
	 * legal; otherwise the encoder keeps its own default replacement.
	 */
	private static final byte[] defaultReplaceWith = {(byte)0x81, (byte)0xAC}; // '〓' in sjis

	public static String forceEncoding(String text, String charset) throws UnsupportedEncodingException, CharacterCodingException {
		Charset cset = Charset.forName(charset);
		if (cset == null) {
			throw new UnsupportedCharsetException(charset);
		}
		else if (!cset.canEncode()) {
			throw new UnsupportedEncodingException(charset);
		}
		else {
			CharsetEncoder encoder = cset.newEncoder();
			if (encoder.isLegalReplacement(defaultReplaceWith)) {
				encoder.replaceWith(defaultReplaceWith);
			}
			// With both actions set to REPLACE, encode substitutes the replacement bytes instead
			// of throwing on bad or unmappable characters.
			encoder.onMalformedInput(CodingErrorAction.REPLACE);
			encoder.onUnmappableCharacter(CodingErrorAction.REPLACE);

			CharBuffer charBuf = CharBuffer.wrap(text.toCharArray());
			ByteBuffer byteBuf = encoder.encode(charBuf);
			// array() returns the whole backing array, which can be longer than the encoded
			// content. The loop below therefore takes everything up to the first zero byte as the
			// result, so a NUL in the text also ends it.
			byte[] bytes = byteBuf.array();
			
			int index = 0;
			for (index = 0; (index < bytes.length) && (bytes[index] != '\0'); index++);
			
			// ISO-8859-1 maps each byte 0 to 255 to the char of the same value, so the returned
			// String carries the raw encoded bytes.
			return new String(bytes, 0, index, "ISO-8859-1");
		}
	}

	/**
	 * Returns null when no listed charset can encode the whole text. The encoders keep their
	 * default REPORT actions, so an unmappable character throws and the loop moves on to the next
	 * name.
	 */
	public static String guessCharset(String text, String[] charsets) {
		CharBuffer charBuf = CharBuffer.wrap(text.toCharArray());
		String result = null;
		for (int i = 0; i < charsets.length; i++) {
			Charset charset = Charset.forName(charsets[i]);
			if (charset != null) {
				CharsetEncoder encoder = charset.newEncoder();
				try {
					// a failed attempt leaves the buffer partly consumed
					charBuf.rewind();
					ByteBuffer byteBuf = encoder.encode(charBuf);
					if (byteBuf != null) {
						result = charsets[i];
						break;
					}
				}
				catch (CharacterCodingException e) {
					;
				}
			}
		}
		return result;
	}

	public static String guessCharset(String text) {
		return guessCharset(text, defaultCharsets);
	}
	
	public static SortedMap<String,Charset> getAllCharset() {
		return Charset.availableCharsets();
	}
	/**
	 * Prints the guessed charset for each sample text; samples with no match print nothing.
	 */
	public static void main(String[] args) { 
		String [] texts = {"设计图", "없습니다", "สวัสด", "添付ファイルの名前"};
		for (int i = 0; i < texts.length; i++) {
			String charset = guessCharset(texts[i], defaultCharsets);
			if (charset != null) {
				System.out.println("["+i+"] "+ charset);
			}
		}
    } // end method main
}
