package com.quatatec.turningtool.ws.dto;

import com.quatatec.turningtool.model.CourseParticipant;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * A roster entry as sent to clients. userId holds the user's EID, since grades come back keyed by
 * EID. deviceId is the first device ID of the participant's device mapping map ("" when there is
 * none); deviceIds, filled only when all devices are asked for, lists every device ID in the map's
 * order and is null otherwise.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "courseParticipantDto", propOrder = {
	"userId",
	"firstName",
	"lastName",
	"email",
	"deviceId",
	"deviceIds"
})
public class CourseParticipantDto {

	private String userId;
	private String firstName;
	private String lastName;
	private String email;
	// Starts as "" so a participant with no devices, or an entry built by the no-arg constructor,
	// carries "" rather than null; only the setter can make it null.
	private String deviceId = "";
	private List<String> deviceIds;

	// JAXB needs a no-arg constructor to build the object when reading XML.
	public CourseParticipantDto() {
	}

	/**
	 * Builds the entry with the participant's first device ID only.
	 *
	 * @param participant the participant, with its device mapping map set
	 */
	public CourseParticipantDto(CourseParticipant participant) {
		// Passing false leaves deviceIds null, so only deviceId is filled.
		this(participant, false);
	}

	/**
	 * @param participant the participant, with its device mapping map set
	 * @param allDevices whether to list every device ID of the map in deviceIds as well
	 */
	public CourseParticipantDto(CourseParticipant participant, boolean allDevices) {
		// The EID is sent, not the internal user ID, because grades come back keyed by EID.
		this.userId = participant.getUserEid();
		this.firstName = participant.getFirstName();
		this.lastName = participant.getLastName();
		this.email = participant.getEmail();
		// The map's own order: newest first when the caller has sorted it.
		List<String> mapped = new ArrayList<String>(participant.getDeviceIds());
		if (!mapped.isEmpty()) {
			this.deviceId = mapped.get(0);
		}
		// Both fields draw on the same copied list, so deviceIds.get(0) always equals deviceId
		// when allDevices is true.
		if (allDevices) {
			this.deviceIds = mapped;
		}
	}

	/**
	 * @return the user's EID
	 */
	public String getUserId() {
		return userId;
	}

	/**
	 * @param userId the user EID to set
	 */
	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * @return the firstName
	 */
	public String getFirstName() {
		return firstName;
	}

	/**
	 * @param firstName the firstName to set
	 */
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	/**
	 * @return the lastName
	 */
	public String getLastName() {
		return lastName;
	}

	/**
	 * @param lastName the lastName to set
	 */
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	/**
	 * @return the email
	 */
	public String getEmail() {
		return email;
	}

	/**
	 * @param email the email to set
	 */
	public void setEmail(String email) {
		this.email = email;
	}

	/**
	 * @return the first device ID, or "" when the participant has none
	 */
	public String getDeviceId() {
		return deviceId;
	}

	/**
	 * @param deviceId the deviceId to set
	 */
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	/**
	 * @return every device ID in the map's order, or null when not all devices were asked for
	 */
	public List<String> getDeviceIds() {
		return deviceIds;
	}

	/**
	 * @param deviceIds the deviceIds to set
	 */
	public void setDeviceIds(List<String> deviceIds) {
		this.deviceIds = deviceIds;
	}
}
