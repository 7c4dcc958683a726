package com.dalrorio.pm.util;

import java.security.MessageDigest;

/**
 * One-way hash of a PIN or an id, as lower-case hex MD5. Only this hash is ever stored.
 */
public class PasswordHasher {

	public static String hash(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("utf-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
