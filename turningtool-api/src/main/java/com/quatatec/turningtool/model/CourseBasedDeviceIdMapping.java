package com.quatatec.turningtool.model;

/**
 * A <code>CourseBasedDeviceIdMapping</code> ties a user to a device ID
 * in one course (Sakai site) only.
 */
public class CourseBasedDeviceIdMapping extends DeviceIdMapping {

	/**
	 * This class keeps its own serialVersionUID; changing it stops earlier serialized instances
	 * from being read back.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The site the mapping holds for.
	 */
	private String siteId;

	/**
	 * @return the site id.
	 */
	public String getSiteId() {
		return siteId;
	}

	/**
	 * @param siteId the site id to set.
	 */
	public void setSiteId(String siteId) {
		this.siteId = siteId;
	}
}
