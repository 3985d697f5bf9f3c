package com.quatatec.turningtool.model;

/**
 * A <code>StudentBean</code> holds the latest ResponseCard and ResponseWare
 * device IDs of a student and the ids of their mappings.
 */
public class StudentBean {

	/**
	 * ResponseCard device ID (6 characters).
	 */
	private String responseCard;

	/**
	 * ResponseWare device ID (8 characters).
	 */
	private String responseWare;

	/**
	 * Id of the ResponseCard mapping.
	 */
	private Long studentRCDeviceMappingId;

	/**
	 * Id of the ResponseWare mapping.
	 */
	private Long studentRWDeviceMappingId;

	/**
	 * @return the ResponseCard device ID.
	 */
	public String getResponseCard() {
		// No format or length is checked here; the 6 and 8 character lengths in the field comments
		// depend on whoever sets the values. Every field is null until set.
		return responseCard;
	}

	/**
	 * @param responseCard the ResponseCard device ID to set.
	 */
	public void setResponseCard(String responseCard) {
		this.responseCard = responseCard;
	}

	/**
	 * @return the ResponseWare device ID.
	 */
	public String getResponseWare() {
		return responseWare;
	}

	/**
	 * @param responseWare the ResponseWare device ID to set.
	 */
	public void setResponseWare(String responseWare) {
		this.responseWare = responseWare;
	}

	/**
	 * @return the id of the ResponseCard mapping.
	 */
	public Long getStudentRCDeviceMappingId() {
		// Each mapping id is set on its own, so a device ID may be present while its mapping id is
		// still null, and the reverse.
		return studentRCDeviceMappingId;
	}

	/**
	 * @param studentRCDeviceMappingId the id of the ResponseCard mapping to set.
	 */
	public void setStudentRCDeviceMappingId(Long studentRCDeviceMappingId) {
		this.studentRCDeviceMappingId = studentRCDeviceMappingId;
	}

	/**
	 * @return the id of the ResponseWare mapping.
	 */
	public Long getStudentRWDeviceMappingId() {
		return studentRWDeviceMappingId;
	}

	/**
	 * @param studentRWDeviceMappingId the id of the ResponseWare mapping to set.
	 */
	public void setStudentRWDeviceMappingId(Long studentRWDeviceMappingId) {
		this.studentRWDeviceMappingId = studentRWDeviceMappingId;
	}
}
