package org.rennenix.priv.utils;

import java.security.MessageDigest;

/**
 * Hash used for the SIP account secret: the SHA-256 digest of the UTF-8 text (with the salt
 * appended when one is given), written as 64 lower-case hex characters. Callers apply it twice:
 * toSHAString64(toSHAString64(password, null) + username, null).
 */
public class MixunCodec {

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	public static String toSHAString64(String text, String salt) {
		if (salt != null) {
			text = text + salt;
		}
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"));
			char[] out = new char[digest.length * 2];
			for (int i = 0; i < digest.length; i++) {
				out[i * 2] = HEX[(digest[i] >> 4) & 0x0f];
				out[i * 2 + 1] = HEX[digest[i] & 0x0f];
			}
			return new String(out);
		} catch (Exception e) {
			// SHA-256 and UTF-8 are always present on the platform.
			throw new IllegalStateException(e);
		}
	}
}
