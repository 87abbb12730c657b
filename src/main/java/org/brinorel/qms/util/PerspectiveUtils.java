package org.brinorel.qms.util;

/**
 * Names of perspectives.
 */
public class PerspectiveUtils {

	/**
	 * @return the last part of the perspective id, e.g. "Inventory" for "org.example.Inventory"
	 */
	public static String getPerspectiveName(String perspectiveId) {
		return perspectiveId.substring(perspectiveId.lastIndexOf('.') + 1);
	}
}
