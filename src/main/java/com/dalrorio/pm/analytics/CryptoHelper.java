package com.dalrorio.pm.analytics;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The cipher of DeviceIdHelper's id file: AES in CBC mode with PKCS5 padding, a 16-byte key and a
 * 16-byte IV given as text.
 */
public class CryptoHelper {

	public static byte[] encrypt(String key, String iv, byte[] data) throws Exception {
		return run(Cipher.ENCRYPT_MODE, key, iv, data);
	}

	public static byte[] decrypt(String key, String iv, byte[] data) throws Exception {
		return run(Cipher.DECRYPT_MODE, key, iv, data);
	}

	private static byte[] run(int mode, String key, String iv, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key.getBytes("utf-8"), "AES"),
				new IvParameterSpec(iv.getBytes("utf-8")));
		return cipher.doFinal(data);
	}
}
