package com.quatatec.turningtool.model;

import java.io.Serializable;
import java.util.Date;

/**
 * A <code>DeviceIdMapping</code> ties a user to a device ID for all courses
 * in the Turning Tool. Mappings are never removed, only marked deleted.
 */
public class DeviceIdMapping implements Serializable {

	/**
	 * Subclasses such as CourseBasedDeviceIdMapping declare their own serialVersionUID. Changing
	 * this one stops earlier serialized mappings from being read back.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Database id; null until the mapping is saved.
	 */
	private Long id;

	/**
	 * Sakai id of the user who owns the device.
	 */
	private String userId;

	/**
	 * The device ID.
	 */
	private String externalDeviceId;

	/**
	 * Whether the mapping is deleted; a new mapping is live.
	 */
	private Boolean deleted = Boolean.FALSE;

	/**
	 * When the mapping was made; the comparators need it non-null.
	 */
	private Date createDate = new Date();

	/**
	 * @return the database id.
	 */
	public Long getId() {
		return id;
	}

	/**
	 * @param id the database id to set.
	 */
	public void setId(Long id) {
		this.id = id;
	}

	/**
	 * @return the user id.
	 */
	public String getUserId() {
		return userId;
	}

	/**
	 * @param userId the user id to set.
	 */
	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * @return the device ID.
	 */
	public String getExternalDeviceId() {
		return externalDeviceId;
	}

	/**
	 * @param externalDeviceId the device ID to set.
	 */
	public void setExternalDeviceId(String externalDeviceId) {
		this.externalDeviceId = externalDeviceId;
	}

	/**
	 * @return true if the mapping is deleted.
	 */
	public Boolean getDeleted() {
		// setDeleted accepts null, so unboxing the result in a condition can throw
		// NullPointerException.
		return deleted;
	}

	/**
	 * @param deleted whether the mapping is deleted.
	 */
	public void setDeleted(Boolean deleted) {
		this.deleted = deleted;
	}

	/**
	 * @return when the mapping was made.
	 */
	public Date getCreateDate() {
		// Returns the mutable Date itself. Calling setTime on it changes this mapping's creation
		// date as well.
		return createDate;
	}

	/**
	 * @param createDate when the mapping was made.
	 */
	public void setCreateDate(Date createDate) {
		// Stored by reference and may be set to null, which removes the non-null guarantee the
		// field's initializer gives.
		this.createDate = createDate;
	}
}
