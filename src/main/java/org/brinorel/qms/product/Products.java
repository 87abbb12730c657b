package org.brinorel.qms.product;

import org.eclipse.emf.ecore.EObject;

/**
 * The products entry of product.xml.
 */
public interface Products extends EObject {

	/**
	 * @return true when this install is a client of a database on another machine
	 */
	boolean isClient();
}
