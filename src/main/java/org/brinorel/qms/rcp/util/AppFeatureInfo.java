package org.brinorel.qms.rcp.util;

/**
 * The version, build and display flag of an installed feature.
 */
public class AppFeatureInfo {

	private final String featureVersion;
	private final String buildID;
	private final String displayFlag;

	public AppFeatureInfo(String featureVersion, String buildID, String displayFlag) {
		this.featureVersion = featureVersion;
		this.buildID = buildID;
		this.displayFlag = displayFlag;
	}

	public String getFeatureVersion() {
		return featureVersion;
	}

	public String getBuildID() {
		return buildID;
	}

	/**
	 * @return "no" for a feature that is not shown as the application's version
	 */
	public String getDisplayFlag() {
		return displayFlag;
	}
}
