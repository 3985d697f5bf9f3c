package com.quatatec.turningtool.logic;

import com.quatatec.turningtool.model.TtSiteSettings;

import java.text.ParseException;

import org.quartz.CronTrigger;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.sakaiproject.api.app.scheduler.JobBeanWrapper;

/**
 * Implements operations to update the scheduled jobs based on the current 
 * Turning Tool site settings. 
 */
public class SiteSettingsHandlerImpl implements SiteSettingsHandler {

	/**
	 * Fields of the generated cron expression are joined with a tab; Quartz splits the expression
	 * on whitespace, so a tab works as well as a space.
	 */
	private static final String CRON_WHITESPACE_SEPARATOR = "\t";
	private static final String CRON_UNSPECIFIED = "?";
	private static final String CRON_ALL = "*";
	private static final String JOBELEMENT_NAME_DELIMITER = ":";
	private static final String JOBELEMENT_TYPE_DETAIL = "detail";
	private static final String JOBELEMENT_TYPE_TRIGGER = "trigger";
	private ExternalLogic externalLogic;
	
	/**
	 * Set the instance of the external logic.
	 * @param externalLogic External logic object.
	 */
	public void setExternalLogic(ExternalLogic externalLogic) {
		this.externalLogic = externalLogic;
	}
	
	/**
	 * Process the supplied Turning Tool site settings and update the device ID email 
	 * reminder cron job accordingly.
	 * 
	 * @param ttSettings site settings.
	 */
	public void processSiteSettings(TtSiteSettings ttSettings) {
		String siteId = ttSettings.getSiteId();
		// Trigger and detail names are built from the site ID, so each site owns one reminder job
		// and saving settings again reuses the same names.
		String triggerName = buildJobElementName(JOBELEMENT_TYPE_TRIGGER, siteId);
		String detailName = buildJobElementName(JOBELEMENT_TYPE_DETAIL, siteId);
		// An empty string here means email warnings are off, and that sends control to the
		// unschedule branch below.
		String cronExpression = parseCronExpression(ttSettings);
		
		try
		{
			// If an expression is set, create the job detail and schedule it;
			// otherwise unschedule the job.
			if (cronExpression != null && cronExpression.length() > 0)
			{
				// get the job wrapper and add a new job detail
				JobDetail jobDetail = null;
				// If no wrapper is registered under this name, nothing is added or scheduled, and
				// any trigger already scheduled for the site stays in place.
				JobBeanWrapper jobBeanWrapper = externalLogic.getJobBeanWrapper("Device ID Registration Email Reminder Job");
				if ( jobBeanWrapper != null ) 
				{
					// create job detail
					jobDetail = new JobDetail(detailName, Scheduler.DEFAULT_GROUP, jobBeanWrapper.getJobClass(), false, true, true);
					jobDetail.getJobDataMap().put(JobBeanWrapper.SPRING_BEAN_NAME, jobBeanWrapper.getBeanId());
					jobDetail.getJobDataMap().put(JobBeanWrapper.JOB_TYPE, jobBeanWrapper.getJobType());
					// The job reads the site ID back from its data map to know which site to send
					// reminders for.
					jobDetail.getJobDataMap().put("siteId", siteId);
				
					externalLogic.addJobDetail(jobDetail);

					Trigger trigger;
					try
					{
						// create and schedule the job
						trigger = new CronTrigger(triggerName, Scheduler.DEFAULT_GROUP, detailName, Scheduler.DEFAULT_GROUP, cronExpression);
						externalLogic.scheduleJob(triggerName, trigger);
					} 
					catch (ParseException e) {
						e.printStackTrace();
					}
				}
			}
			else 
			{
				externalLogic.unscheduleJob(triggerName);
			}
		} 
		catch (SchedulerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Parses a Turning Tool site settings and builds a cron expression.
	 * 
	 * @param ttSettings site settings.
	 * @return Cron expression.
	 */
	private String parseCronExpression(TtSiteSettings ttSettings) {
		StringBuffer resultBuffer = new StringBuffer();
		
		// With warnings off the buffer stays empty and an empty string is returned.
		if ( ttSettings.getSendEmailWarnings() ) 
		{
			// quartz cron format is seconds, minute, hour, day of month, month, 
			// day of week, optional year
			resultBuffer.append(0);
			resultBuffer.append(CRON_WHITESPACE_SEPARATOR);
			resultBuffer.append(ttSettings.getEmailWarningScheduleMinute());
			resultBuffer.append(CRON_WHITESPACE_SEPARATOR);
			resultBuffer.append(ttSettings.getEmailWarningScheduleHour());
			resultBuffer.append(CRON_WHITESPACE_SEPARATOR);
			// Quartz does not allow both day-of-month and day-of-week to be given, so one of them
			// must be "?".
			resultBuffer.append(CRON_UNSPECIFIED); // day of month is left unspecified since the day of week is set
			resultBuffer.append(CRON_WHITESPACE_SEPARATOR);
			resultBuffer.append(CRON_ALL);
			resultBuffer.append(CRON_WHITESPACE_SEPARATOR);
			// Example: minute 30, hour 8, day of week MON gives "0 30 8 ? * MON" (tab-separated),
			// which fires at 08:30:00 every Monday.
			resultBuffer.append(ttSettings.getEmailWarningScheduleDayOfWeek());
		}
		
		return resultBuffer.toString();
	}
	
	/**
	 * Builds a job detail/trigger name based on the parameters supplied.
	 * 
	 * @param jobElementType Type of element build a name for. See JOBELEMENT_TYPE_... constants. 
	 * @param siteId site id.
	 * @return Job detail/trigger name.
	 */
	private String buildJobElementName(String jobElementType, String siteId) {
		// Example: type "trigger", site "abc" gives "trigger:deviceIdEmailReminder:abc".
		StringBuffer jobDetailBuffer = new StringBuffer();
		jobDetailBuffer.append(jobElementType);
		jobDetailBuffer.append(JOBELEMENT_NAME_DELIMITER);
		jobDetailBuffer.append("deviceIdEmailReminder");
		jobDetailBuffer.append(JOBELEMENT_NAME_DELIMITER);
		jobDetailBuffer.append(siteId);
		
		return jobDetailBuffer.toString();
	}
}
