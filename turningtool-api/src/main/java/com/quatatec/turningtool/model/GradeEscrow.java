package com.quatatec.turningtool.model;

import java.io.Serializable;

/**
 * A <code>GradeEscrow</code> holds a score posted for a device ID until it
 * reaches the Sakai gradebook of the user the device belongs to.
 */
public class GradeEscrow implements Serializable {

	/**
	 * Changing this value stops earlier serialized escrows from being read back.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Database id; null until the escrow is saved.
	 */
	private Long id;

	/**
	 * The site the score was posted in.
	 */
	private String siteId;

	/**
	 * The title of the gradebook item.
	 */
	private String externalItemId;

	/**
	 * The device ID the score was posted for.
	 */
	private String externalDeviceId;

	/**
	 * Points earned.
	 */
	private double pointsEarned;

	/**
	 * Points possible.
	 */
	private double pointsPossible;

	/**
	 * Whether the score has reached the gradebook.
	 */
	private Boolean migrated = Boolean.FALSE;

	/**
	 * Construct an empty <code>GradeEscrow</code>.
	 */
	public GradeEscrow() {
	}

	/**
	 * Construct a <code>GradeEscrow</code> not yet migrated.
	 *
	 * @param siteId the site the score was posted in.
	 * @param externalItemId the title of the gradebook item.
	 * @param externalDeviceId the device ID the score was posted for.
	 * @param pointsEarned points earned.
	 * @param pointsPossible points possible.
	 */
	public GradeEscrow(String siteId, String externalItemId, String externalDeviceId,
			double pointsEarned, double pointsPossible) {
		// Field initializers run before this body, so a new escrow has migrated FALSE and id null.
		// Points are stored as given, so 8.0 earned of 10.0 possible stays as the two numbers, not
		// as 0.8. With the no-argument constructor, both points fields default to 0.0.
		this.siteId = siteId;
		this.externalItemId = externalItemId;
		this.externalDeviceId = externalDeviceId;
		this.pointsEarned = pointsEarned;
		this.pointsPossible = pointsPossible;
	}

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

	/**
	 * @return the title of the gradebook item.
	 */
	public String getExternalItemId() {
		return externalItemId;
	}

	/**
	 * @param externalItemId the title of the gradebook item to set.
	 */
	public void setExternalItemId(String externalItemId) {
		this.externalItemId = externalItemId;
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
	 * @return points earned.
	 */
	public double getPointsEarned() {
		return pointsEarned;
	}

	/**
	 * @param pointsEarned points earned to set.
	 */
	public void setPointsEarned(double pointsEarned) {
		this.pointsEarned = pointsEarned;
	}

	/**
	 * @return points possible.
	 */
	public double getPointsPossible() {
		return pointsPossible;
	}

	/**
	 * @param pointsPossible points possible to set.
	 */
	public void setPointsPossible(double pointsPossible) {
		this.pointsPossible = pointsPossible;
	}

	/**
	 * @return true if the score has reached the gradebook.
	 */
	public Boolean getMigrated() {
		// setMigrated accepts null, so unboxing the result in a condition can throw
		// NullPointerException.
		return migrated;
	}

	/**
	 * @param migrated whether the score has reached the gradebook.
	 */
	public void setMigrated(Boolean migrated) {
		// Only this setter changes migrated after construction; nothing in this class resets it to
		// FALSE.
		this.migrated = migrated;
	}
}
