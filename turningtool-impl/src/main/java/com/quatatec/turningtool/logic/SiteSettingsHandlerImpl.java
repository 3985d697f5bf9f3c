package com.quatatec.turningtool.logic;

import com.quatatec.turningtool.model.TtSiteSettings;

import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.sakaiproject.api.app.scheduler.JobBeanWrapper;

/**
 * Handler class taking care of adding, modifying and deleting jobs based on the site settings.
 */
public class SiteSettingsHandlerImpl implements SiteSettingsHandler {
	
	private static final String CRON_WHITESPACE_SEPARATOR = "\t";
	private static final String CRON_UNSPECIFIED = "?";
	private static final String CRON_ALL = "*";
	private static final String JOBELEMENT_NAME_DELIMITER = ":";
	private static final String JOBELEMENT_TYPE_DETAIL = "detail";
	private static final String JOBELEMENT_TYPE_TRIGGER = "trigger";
	
	private ExternalLogic externalLogic;

	/**
	 * Sets the ExternalLogic object
	 * 
	 * @param externalLogic
	 */
	public void setExternalLogic(ExternalLogic externalLogic) {
		this.externalLogic = externalLogic;
	}
	
	/**
	 * Handles what to do when a site gets modified or added. We need to create and/or modify and add new JobDetail and CronTrigger which will drive which 
	 * warning emails to send in the future if a user has not yet registered his device.
	 * 
	 * @param sett
	 */
	public void processSiteSettings(TtSiteSettings sett) {
		String siteId = sett.getSiteId();
		String triggerName = buildJobElementName(JOBELEMENT_TYPE_TRIGGER, siteId);
		String detailName = buildJobElementName(JOBELEMENT_TYPE_DETAIL, siteId);
		// An empty expression means warnings are turned off, and any existing trigger for the site
		// is unscheduled.
		String cronExpression = parseCronExpression(sett);
		try {
			if (cronExpression != null && cronExpression.length() > 0) {
				JobDetail detail = null;
				// Make sure the email registration job has been setup for this installation
				JobBeanWrapper job = this.externalLogic.getJobBeanWrapper("Device ID Registration Email Reminder Job");
				// If the reminder job bean is not registered, nothing is scheduled and nothing is
				// removed.
				if (job != null) {
					detail = JobBuilder
							.newJob()
							.withIdentity(detailName, "DEFAULT")
							.ofType(job.getJobClass())
							.usingJobData(JobBeanWrapper.SPRING_BEAN_NAME, job.getBeanId())
							.usingJobData(JobBeanWrapper.JOB_TYPE, job.getJobType())
							.usingJobData("siteId", siteId)
							.storeDurably()
							.build();
					// The detail is added before the trigger, because the trigger refers to it by
					// detailName.
					this.externalLogic.addJobDetail(detail);
					try {
						Trigger trigger = TriggerBuilder
								.newTrigger()
								.withIdentity(triggerName, "DEFAULT")
								.withSchedule(CronScheduleBuilder.cronSchedule(cronExpression))
								.forJob(detailName, "DEFAULT")
								.build();
						this.externalLogic.scheduleJob(triggerName, trigger);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else {
				// We don't want to send any warning emails. Remove any scheduled jobs for this site.
				this.externalLogic.unscheduleJob(triggerName);
			}
		} catch (SchedulerException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Parses the site settings into a cron expression which can be used by the Quartz scheduler.
	 * @param sett
	 * @return the cron expression, empty if no warning emails are to be sent
	 */
	private String parseCronExpression(TtSiteSettings sett) {
		// Quartz field order is second, minute, hour, day-of-month, month, day-of-week. With
		// minute 30, hour 8 and day-of-week MON the result is "0 30 8 ? * MON", tab-separated.
		// Day-of-month is "?" because Quartz does not allow both day fields to be set.
		StringBuffer resultBuffer = new StringBuffer();
		if (sett.getSendEmailWarnings()) {
			resultBuffer.append(0);
			resultBuffer.append(CRON_WHITESPACE_SEPARATOR);
			resultBuffer.append(sett.getEmailWarningScheduleMinute());
			resultBuffer.append(CRON_WHITESPACE_SEPARATOR);
			resultBuffer.append(sett.getEmailWarningScheduleHour());
			resultBuffer.append(CRON_WHITESPACE_SEPARATOR);
			resultBuffer.append(CRON_UNSPECIFIED);
			resultBuffer.append(CRON_WHITESPACE_SEPARATOR);
			resultBuffer.append(CRON_ALL);
			resultBuffer.append(CRON_WHITESPACE_SEPARATOR);
			resultBuffer.append(sett.getEmailWarningScheduleDayOfWeek());
		}
		return resultBuffer.toString();
	}
	
	/**
	 * Builds the trigger and detail names used for the warning emails
	 * @param name
	 * @param siteId
	 * @return the job element name
	 */
	private String buildJobElementName(String name, String siteId) {
		// Example: the values "trigger" and "abc" give "trigger:deviceIdEmailReminder:abc", one
		// fixed name per site, so rescheduling a site reuses the same names.
		StringBuffer buffer = new StringBuffer();
		buffer.append(name);
		buffer.append(JOBELEMENT_NAME_DELIMITER);
		buffer.append("deviceIdEmailReminder");
		buffer.append(JOBELEMENT_NAME_DELIMITER);
		buffer.append(siteId);
		return buffer.toString();
	}

}
