package jp.co.fenritia.insuite.system.utils.crypt;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The MD5-based password hash of crypt(3), "$1$salt$hash". Magic and salt may be empty: with
 * both empty the result is "$" followed by the 22-character hash.
 */
public class MD5Crypt {

	/** Standard prefix of MD5-crypt hashes. */
	private static final String MAGIC = "$1$";

	private static final String ITOA64 = "./0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

	private MD5Crypt() {
	}

	/**
	 * Hashes a password with the standard "$1$" magic.
	 *
	 * @param password plain password
	 * @param salt the salt, or a whole "$1$salt$hash" string (so a stored hash can be passed to
	 *        verify a password against it)
	 * @return "$1$salt$hash"
	 */
	public static String crypt(String password, String salt) {
		return crypt(password, salt, MAGIC);
	}

	/**
	 * Hashes a password with the given magic prefix.
	 *
	 * @param password plain password
	 * @param salt the salt, optionally preceded by the magic and followed by "$..."; at most
	 *        8 characters are used
	 * @param magic the prefix, e.g. "$1$" (may be empty)
	 * @return magic + salt + "$" + hash
	 */
	public static String crypt(String password, String salt, String magic) {
		if (salt.startsWith(magic)) {
			salt = salt.substring(magic.length());
		}
		int end = salt.indexOf('$');
		if (end >= 0) {
			salt = salt.substring(0, end);
		}
		if (salt.length() > 8) {
			salt = salt.substring(0, 8);
		}

		byte[] pw = password.getBytes(StandardCharsets.UTF_8);
		byte[] saltBytes = salt.getBytes(StandardCharsets.UTF_8);
		byte[] magicBytes = magic.getBytes(StandardCharsets.UTF_8);

		MessageDigest ctx = newMD5();
		ctx.update(pw);
		ctx.update(magicBytes);
		ctx.update(saltBytes);

		MessageDigest ctx1 = newMD5();
		ctx1.update(pw);
		ctx1.update(saltBytes);
		ctx1.update(pw);
		byte[] fin = ctx1.digest();

		for (int pl = pw.length; pl > 0; pl -= 16) {
			ctx.update(fin, 0, Math.min(pl, 16));
		}

		for (int i = pw.length; i != 0; i >>>= 1) {
			if ((i & 1) != 0) {
				ctx.update((byte) 0);
			} else {
				ctx.update(pw[0]);
			}
		}
		fin = ctx.digest();

		// 1000 rounds to slow down brute force
		for (int i = 0; i < 1000; i++) {
			ctx1 = newMD5();
			if ((i & 1) != 0) {
				ctx1.update(pw);
			} else {
				ctx1.update(fin, 0, 16);
			}
			if ((i % 3) != 0) {
				ctx1.update(saltBytes);
			}
			if ((i % 7) != 0) {
				ctx1.update(pw);
			}
			if ((i & 1) != 0) {
				ctx1.update(fin, 0, 16);
			} else {
				ctx1.update(pw);
			}
			fin = ctx1.digest();
		}

		StringBuilder result = new StringBuilder();
		result.append(magic).append(salt).append('$');
		to64(result, ((fin[0] & 0xff) << 16) | ((fin[6] & 0xff) << 8) | (fin[12] & 0xff), 4);
		to64(result, ((fin[1] & 0xff) << 16) | ((fin[7] & 0xff) << 8) | (fin[13] & 0xff), 4);
		to64(result, ((fin[2] & 0xff) << 16) | ((fin[8] & 0xff) << 8) | (fin[14] & 0xff), 4);
		to64(result, ((fin[3] & 0xff) << 16) | ((fin[9] & 0xff) << 8) | (fin[15] & 0xff), 4);
		to64(result, ((fin[4] & 0xff) << 16) | ((fin[10] & 0xff) << 8) | (fin[5] & 0xff), 4);
		to64(result, fin[11] & 0xff, 2);
		return result.toString();
	}

	private static void to64(StringBuilder sb, int value, int length) {
		while (--length >= 0) {
			sb.append(ITOA64.charAt(value & 0x3f));
			value >>>= 6;
		}
	}

	private static MessageDigest newMD5() {
		try {
			return MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			// every Java platform provides MD5
			throw new IllegalStateException(e);
		}
	}

}
