package com.quatatec.turningtool.model;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * A <code>CourseParticipant</code> is a member of a site's roster in the
 * Turning Tool, with the device ID mappings found for that site.
 */
public class CourseParticipant {

	/**
	 * Sort name of the user.
	 */
	private String name;

	/**
	 * First name of the user.
	 */
	private String firstName;

	/**
	 * Last name of the user.
	 */
	private String lastName;

	/**
	 * E-mail address of the user.
	 */
	private String email;

	/**
	 * Sakai id of the user.
	 */
	private String userId;

	/**
	 * Sakai EID of the user.
	 */
	private String userEid;

	/**
	 * Display id of the user.
	 */
	private String displayId;

	/**
	 * Role of the user in the site.
	 */
	private String role;

	/**
	 * Role given by the provider.
	 */
	private String providerRole;

	/**
	 * Whether the membership was added by hand rather than provided.
	 */
	private boolean removable;

	/**
	 * Titles of the sections the user is in.
	 */
	private String section;

	/**
	 * Registration id.
	 */
	private String regId;

	/**
	 * Credits of the enrollments.
	 */
	private String credits;

	/**
	 * Device ID mappings of the user, keyed by device ID.
	 */
	private Map<String, DeviceIdMapping> deviceMappingMap;

	/**
	 * ResponseCard and ResponseWare devices of the user.
	 */
	private StudentBean studentBean;

	/**
	 * @return the sort name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the sort name to set.
	 */
	public void setName(String name) {
		// This is the sort name, set separately from firstName and lastName; nothing here derives
		// one from the others.
		this.name = name;
	}

	/**
	 * @return the first name.
	 */
	public String getFirstName() {
		return firstName;
	}

	/**
	 * @param firstName the first name to set.
	 */
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	/**
	 * @return the last name.
	 */
	public String getLastName() {
		return lastName;
	}

	/**
	 * @param lastName the last name to set.
	 */
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	/**
	 * @return the e-mail address.
	 */
	public String getEmail() {
		return email;
	}

	/**
	 * @param email the e-mail address to set.
	 */
	public void setEmail(String email) {
		this.email = email;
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
	 * @return the user EID.
	 */
	public String getUserEid() {
		return userEid;
	}

	/**
	 * @param userEid the user EID to set.
	 */
	public void setUserEid(String userEid) {
		this.userEid = userEid;
	}

	/**
	 * @return the display id.
	 */
	public String getDisplayId() {
		return displayId;
	}

	/**
	 * @param displayId the display id to set.
	 */
	public void setDisplayId(String displayId) {
		this.displayId = displayId;
	}

	/**
	 * @return the role in the site.
	 */
	public String getRole() {
		return role;
	}

	/**
	 * @param role the role in the site to set.
	 */
	public void setRole(String role) {
		this.role = role;
	}

	/**
	 * @param providerRole the role given by the provider to set.
	 */
	public void setProviderRole(String providerRole) {
		this.providerRole = providerRole;
	}

	/**
	 * @param removable whether the membership was added by hand.
	 */
	public void setRemovable(boolean removable) {
		this.removable = removable;
	}

	/**
	 * @return the section titles.
	 */
	public String getSection() {
		return section;
	}

	/**
	 * @param section the section titles to set.
	 */
	public void setSection(String section) {
		this.section = section;
	}

	/**
	 * @param regId the registration id to set.
	 */
	public void setRegId(String regId) {
		this.regId = regId;
	}

	/**
	 * @return the credits.
	 */
	public String getCredits() {
		return credits;
	}

	/**
	 * @param credits the credits to set.
	 */
	public void setCredits(String credits) {
		this.credits = credits;
	}

	/**
	 * @return the device ID mappings, keyed by device ID; may be null.
	 */
	public Map<String, DeviceIdMapping> getDeviceMappingMap() {
		// Returns the stored map itself, not a copy, and may return null; getDeviceIds covers the
		// null case.
		return deviceMappingMap;
	}

	/**
	 * @param deviceMappingMap the device ID mappings, keyed by device ID.
	 */
	public void setDeviceMappingMap(Map<String, DeviceIdMapping> deviceMappingMap) {
		// The map is stored by reference, so later changes the caller makes to it show up in this
		// participant.
		this.deviceMappingMap = deviceMappingMap;
	}

	/**
	 * @return the device IDs of the participant, in the order of the mapping
	 * map; an empty set when there is no map.
	 */
	public Set<String> getDeviceIds() {
		if (deviceMappingMap == null) {
			// Collections.emptySet() is immutable, so callers must not add to the set returned for
			// a participant without mappings.
			return Collections.<String>emptySet();
		}
		// keySet is a live view: removing an ID from the returned set removes its mapping from the
		// map. Its order is the map's iteration order.
		return deviceMappingMap.keySet();
	}

	/**
	 * @return the ResponseCard and ResponseWare devices.
	 */
	public StudentBean getStudentBean() {
		return studentBean;
	}

	/**
	 * @param studentBean the ResponseCard and ResponseWare devices to set.
	 */
	public void setStudentBean(StudentBean studentBean) {
		this.studentBean = studentBean;
	}
}
