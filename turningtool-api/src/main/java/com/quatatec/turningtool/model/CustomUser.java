package com.quatatec.turningtool.model;

/**
 * A <code>CustomUser</code> is a user found through one of their device ID
 * mappings.
 */
public class CustomUser {

	/**
	 * Display name of the user.
	 */
	private String displayName;

	/**
	 * First and last name of the user.
	 */
	private String name;

	/**
	 * EID of the user.
	 */
	private String eid;

	/**
	 * Id of the device ID mapping.
	 */
	private Long mappingId;

	/**
	 * E-mail address of the user.
	 */
	private String email;

	/**
	 * The device ID of the mapping.
	 */
	private String externalDeviceId;

	/**
	 * Construct a new <code>CustomUser</code>.
	 *
	 * @param displayName display name of the user.
	 * @param name first and last name of the user.
	 * @param eid EID of the user.
	 * @param mappingId id of the device ID mapping.
	 * @param email e-mail address of the user.
	 * @param externalDeviceId the device ID of the mapping.
	 */
	public CustomUser(String displayName, String name, String eid, Long mappingId,
			String email, String externalDeviceId) {
		// There are no setters, so these values hold for the object's lifetime. mappingId is a
		// boxed Long and can be null when a caller passes null.
		this.displayName = displayName;
		this.name = name;
		this.eid = eid;
		this.mappingId = mappingId;
		this.email = email;
		this.externalDeviceId = externalDeviceId;
	}

	/**
	 * @return the display name.
	 */
	public String getDisplayName() {
		return displayName;
	}

	/**
	 * @return the first and last name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the EID.
	 */
	public String getEid() {
		return eid;
	}

	/**
	 * @return the id of the device ID mapping.
	 */
	public Long getMappingId() {
		return mappingId;
	}

	/**
	 * @return the e-mail address.
	 */
	public String getEmail() {
		return email;
	}

	/**
	 * @return the device ID.
	 */
	public String getExternalDeviceId() {
		return externalDeviceId;
	}
}
