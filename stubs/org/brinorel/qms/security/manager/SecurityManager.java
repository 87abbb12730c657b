package org.brinorel.qms.security.manager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Stand-in for the product's security manager, which is not part of this plug-in: encrypt gives the
 * SHA-256 digest of the text in hex.
 */
public class SecurityManager {

	public static SecurityManager newInstance() {
		return new SecurityManager();
	}

	public String encrypt(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
