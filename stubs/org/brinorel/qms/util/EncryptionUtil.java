package org.brinorel.qms.util;

import org.brinorel.qms.security.manager.SecurityManager;

/**
 * Stand-in for the product's encryption utility, which is not part of this plug-in: the same
 * one-way digest as SecurityManager.encrypt.
 */
public class EncryptionUtil {

	public static String enNoException(String text) {
		return SecurityManager.newInstance().encrypt(text);
	}
}
