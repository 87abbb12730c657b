/*
 * Builds the product.xml EMF model in code at runtime. The model has a DocumentRoot class with a
 * containment reference "products" to a Products class, which carries a boolean "client". register
 * puts the package into the global EPackage registry under NS_URI and maps the "xml" extension to
 * the XML resource factory. Loading product.xml then creates objects through the package factory.
 * That factory returns DocumentRootImpl and ProductsImpl, dynamic objects that also implement the
 * typed interfaces and read their single feature with eGet. register has to run before a
 * product.xml resource is loaded.
 */
package org.brinorel.qms.product;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.impl.DynamicEObjectImpl;
import org.eclipse.emf.ecore.impl.EFactoryImpl;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.xmi.impl.XMLResourceFactoryImpl;

/**
 * The EMF model of product.xml:
 * {@code <product:DocumentRoot xmlns:product="http://www.brinorel.org/qms/product"><products client="true"/></product:DocumentRoot>}
 */
public class ProductPackage {

	public static final String NS_URI = "http://www.brinorel.org/qms/product";

	/**
	 * Registers the model and the XML resource factory for ".xml" files.
	 */
	public static synchronized void register() {
		// A second call finds the namespace already registered and returns, so the model is built
		// only once; synchronized stops two threads from both getting past this check.
		if (EPackage.Registry.INSTANCE.containsKey(NS_URI)) {
			return;
		}
		EcoreFactory ecore = EcoreFactory.eINSTANCE;
		final EClass root = ecore.createEClass();
		root.setName("DocumentRoot");
		final EClass products = ecore.createEClass();
		products.setName("Products");
		final EReference productsReference = ecore.createEReference();
		productsReference.setName("products");
		productsReference.setEType(products);
		// Containment makes products an element nested inside the root element in the XML.
		productsReference.setContainment(true);
		root.getEStructuralFeatures().add(productsReference);
		final EAttribute client = ecore.createEAttribute();
		client.setName("client");
		client.setEType(EcorePackage.Literals.EBOOLEAN);
		products.getEStructuralFeatures().add(client);

		EPackage ePackage = ecore.createEPackage();
		ePackage.setName("product");
		ePackage.setNsPrefix("product");
		ePackage.setNsURI(NS_URI);
		ePackage.getEClassifiers().add(root);
		ePackage.getEClassifiers().add(products);
		ePackage.setEFactoryInstance(new EFactoryImpl() {
			@Override
			public EObject create(EClass eClass) {
				// The package has only two classes, so anything other than root gets a
				// ProductsImpl.
				DynamicEObjectImpl object = eClass == root ? new DocumentRootImpl(productsReference) : new ProductsImpl(client);
				// Objects built with the no-argument constructor have no class until this call,
				// and eGet cannot resolve features without it.
				object.eSetClass(eClass);
				return object;
			}
		});
		EPackage.Registry.INSTANCE.put(NS_URI, ePackage);
		// Replaces any factory already mapped to "xml" in the global registry.
		Resource.Factory.Registry.INSTANCE.getExtensionToFactoryMap().put("xml", new XMLResourceFactoryImpl());
	}

	private static class DocumentRootImpl extends DynamicEObjectImpl implements DocumentRoot {
		private final EReference products;

		DocumentRootImpl(EReference products) {
			this.products = products;
		}

		@Override
		public Products getProducts() {
			return (Products) eGet(products);
		}
	}

	private static class ProductsImpl extends DynamicEObjectImpl implements Products {
		private final EAttribute client;

		ProductsImpl(EAttribute client) {
			this.client = client;
		}

		@Override
		public boolean isClient() {
			// An unset EBOOLEAN attribute yields its default, false, so the unboxing does not meet
			// null.
			return (Boolean) eGet(client);
		}
	}
}
