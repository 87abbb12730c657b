package org.brinorel.qms.rcp.util;

/**
 * The running product.
 */
public class ProductUtil {

	/**
	 * @return the name of the running product, which its launcher sets in the system property
	 *         eclipse.product
	 */
	public static String getActiveProduct() {
		return System.getProperty("eclipse.product");
	}
}
