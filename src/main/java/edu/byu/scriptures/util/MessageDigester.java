package edu.byu.scriptures.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MessageDigester {

	/**
	 * The MD5 digest of the string's UTF-8 bytes as 32 lowercase hex digits.
	 */
	public static String MD5(String text) throws NoSuchAlgorithmException {
		byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
		StringBuilder hex = new StringBuilder();
		for (byte b : digest) {
			// b & 0xff maps the signed byte to 0..255, and %02x pads it. For example -1 becomes
			// "ff" and 10 becomes "0a".
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}
}
