package com.quatatec.turningtool.ws.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * One score for a gradebook item. The grades service posts it by deviceId, or by userId (a user
 * EID) in the RM operations; the Phoenix grade export fills userId and pointsEarned only.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "sessionGradeDto", propOrder = {
	"itemTitle",
	"deviceId",
	"userId",
	"pointsEarned",
	"pointsPossible"
})
public class SessionGradeDto {

	private String itemTitle;
	private String deviceId;
	private String userId;
	// Primitive doubles default to 0.0, so the Phoenix grade export, which sets only userId and
	// pointsEarned, leaves pointsPossible at 0 and itemTitle and deviceId null.
	private double pointsEarned;
	private double pointsPossible;

	// Required by JAXB for reading XML.
	public SessionGradeDto() {
	}

	/**
	 * @return the itemTitle
	 */
	public String getItemTitle() {
		return itemTitle;
	}

	/**
	 * @param itemTitle the itemTitle to set
	 */
	public void setItemTitle(String itemTitle) {
		this.itemTitle = itemTitle;
	}

	/**
	 * @return the deviceId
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
	 * @return the userId
	 */
	public String getUserId() {
		return userId;
	}

	/**
	 * @param userId the userId to set
	 */
	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * @return the pointsEarned
	 */
	public double getPointsEarned() {
		return pointsEarned;
	}

	/**
	 * @param pointsEarned the pointsEarned to set
	 */
	public void setPointsEarned(double pointsEarned) {
		this.pointsEarned = pointsEarned;
	}

	/**
	 * @return the pointsPossible
	 */
	public double getPointsPossible() {
		return pointsPossible;
	}

	/**
	 * @param pointsPossible the pointsPossible to set
	 */
	public void setPointsPossible(double pointsPossible) {
		this.pointsPossible = pointsPossible;
	}
}
