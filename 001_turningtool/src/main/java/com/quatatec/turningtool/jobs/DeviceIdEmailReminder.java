package com.quatatec.turningtool.jobs;

import com.quatatec.turningtool.logic.ExternalLogic;

import java.util.Map;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class DeviceIdEmailReminder implements Job {
	
	public static final String BEAN_ID = "deviceIdEmailReminder";
	
	public static final String JOB_NAME = "Device ID Registration Email Reminder Job";
	
	public static final String SITE_ID_PARAMETER = "siteId";
	
	public ExternalLogic externalLogic;

	/**
	 * Sets the <code>ExternalLogic</code> reference used by this object.
	 * @param externalLogic The <code>ExternalLogic</code> implementation to use.
	 */
	public void setExternalLogic(ExternalLogic externalLogic) {
		this.externalLogic = externalLogic;
	}

	/**
	 * Executes the Quartz Job.  It reads the site ID from the job data; no reminder
	 * email is sent yet.
	 */
	public void execute(JobExecutionContext jobExecutionContext)
			throws JobExecutionException {
		Map<?, ?> jobData = jobExecutionContext.getJobDetail().getJobDataMap();
		String siteId = (String)jobData.get(SITE_ID_PARAMETER);
	}

	
}
