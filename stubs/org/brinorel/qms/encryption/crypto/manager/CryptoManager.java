package org.brinorel.qms.encryption.crypto.manager;

/**
 * Stand-in for the product's encryption, which is not part of this plug-in: decrypt hands its
 * text back unchanged.
 */
public class CryptoManager {

	public static CryptoManager newInstance() {
		return new CryptoManager();
	}

	public String decrypt(String text) {
		return text;
	}
}
