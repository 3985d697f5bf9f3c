package com.quatatec.turningtool.model;

import java.io.Serializable;

/**
 * <code>TtSiteSettings</code> holds the Turning Tool settings of a site:
 * whether and when reminder e-mails go to students without a device ID.
 * The schedule fields become fields of a Quartz cron expression.
 */
public class TtSiteSettings implements Serializable {

	/**
	 * Kept at 1; changing it makes settings serialized under the old value fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Database id; null until the settings are saved.
	 */
	private Long id;

	/**
	 * The site the settings belong to.
	 */
	private String siteId;

	/**
	 * Whether reminder e-mails are sent.
	 */
	private Boolean sendEmailWarnings = Boolean.FALSE;

	/**
	 * Cron minute field, e.g. 30.
	 */
	private Integer emailWarningScheduleMinute;

	/**
	 * Cron hour field, e.g. 8.
	 */
	private Integer emailWarningScheduleHour;

	/**
	 * Cron day-of-week field, e.g. MON.
	 */
	private String emailWarningScheduleDayOfWeek;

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
	 * @return true if reminder e-mails are sent.
	 */
	public Boolean getSendEmailWarnings() {
		// New objects start with FALSE, but the setter accepts null, so unboxing the result
		// without a null check can throw.
		return sendEmailWarnings;
	}

	/**
	 * @param sendEmailWarnings whether reminder e-mails are sent.
	 */
	public void setSendEmailWarnings(Boolean sendEmailWarnings) {
		this.sendEmailWarnings = sendEmailWarnings;
	}

	/**
	 * @return the cron minute field.
	 */
	public Integer getEmailWarningScheduleMinute() {
		// The schedule fields are null until set and are not range checked here, so values such as
		// minute 75 or hour 30 pass through unchanged into the cron expression.
		return emailWarningScheduleMinute;
	}

	/**
	 * @param emailWarningScheduleMinute the cron minute field to set.
	 */
	public void setEmailWarningScheduleMinute(Integer emailWarningScheduleMinute) {
		this.emailWarningScheduleMinute = emailWarningScheduleMinute;
	}

	/**
	 * @return the cron hour field.
	 */
	public Integer getEmailWarningScheduleHour() {
		return emailWarningScheduleHour;
	}

	/**
	 * @param emailWarningScheduleHour the cron hour field to set.
	 */
	public void setEmailWarningScheduleHour(Integer emailWarningScheduleHour) {
		this.emailWarningScheduleHour = emailWarningScheduleHour;
	}

	/**
	 * @return the cron day-of-week field.
	 */
	public String getEmailWarningScheduleDayOfWeek() {
		return emailWarningScheduleDayOfWeek;
	}

	/**
	 * @param emailWarningScheduleDayOfWeek the cron day-of-week field to set.
	 */
	public void setEmailWarningScheduleDayOfWeek(String emailWarningScheduleDayOfWeek) {
		this.emailWarningScheduleDayOfWeek = emailWarningScheduleDayOfWeek;
	}
}
