package org.brinorel.qms.rcp.util;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the installed features from features.xml beside this class.
 */
public class FeatureUtils {

	/**
	 * @return each feature's id mapped to its info, in the order of the file
	 */
	public static Map<String, AppFeatureInfo> getXMLFeatureInfo() {
		Map<String, AppFeatureInfo> features = new LinkedHashMap<String, AppFeatureInfo>();
		try (InputStream in = FeatureUtils.class.getResourceAsStream("features.xml")) {
			NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("feature");
			for (int i = 0; i < list.getLength(); i++) {
				Element feature = (Element) list.item(i);
				features.put(feature.getAttribute("id"), new AppFeatureInfo(feature.getAttribute("version"),
						feature.getAttribute("build"), feature.getAttribute("display")));
			}
		} catch (Exception e) {
			throw new IllegalStateException("Unable to read features.xml", e);
		}
		return features;
	}
}
