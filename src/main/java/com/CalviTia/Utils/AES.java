package com.CalviTia.Utils;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encrypts a password with AES under the app's fixed key, so that it can be compared with a
 * stored ciphertext (the master admin password) without keeping the password itself.
 */
public class AES {

	private static final Logger LOG = LoggerFactory.getLogger(AES.class);

	private static final String KEY_SEED = "com.CalviTia.buddy";

	/**
	 * AES/ECB with PKCS5 padding, so the same text always gives the same answer, written as
	 * lowercase hex. Answers "" (never null) when the text is null or encryption fails.
	 */
	public static String eString(String text) {
		if (text == null) {
			return "";
		}
		try {
			byte[] key = new byte[16];
			System.arraycopy(MessageDigest.getInstance("SHA-256").digest(KEY_SEED.getBytes("UTF-8")), 0, key, 0, 16);
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
			byte[] encrypted = cipher.doFinal(text.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder(encrypted.length * 2);
			for (byte b : encrypted) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			LOG.error("AES encryption failed", e);
			return "";
		}
	}
}
