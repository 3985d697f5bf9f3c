package com.quatatec.turningtool.jobs;

import com.quatatec.turningtool.logic.ExternalLogic;
import com.quatatec.turningtool.logic.TurningToolLogic;
import com.quatatec.turningtool.model.CourseParticipant;
import com.quatatec.turningtool.service.EmailNotificationService;

import java.util.List;
import java.util.Map;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class DeviceIdEmailReminder implements Job {
	
	public static final String BEAN_ID = "deviceIdEmailReminder";
	
	public static final String JOB_NAME = "Device ID Registration Email Reminder Job";
	
	public static final String SITE_ID_PARAMETER = "siteId";
	
	public ExternalLogic externalLogic;

	private TurningToolLogic turningToolLogic;

	private EmailNotificationService emailNotificationService;

	/**
	 * EID of the user the job runs as; Quartz threads carry no signed-in user.
	 */
	private String userEid;

	/**
	 * Sets the <code>ExternalLogic</code> reference used by this object.
	 * @param externalLogic The <code>ExternalLogic</code> implementation to use.
	 */
	public void setExternalLogic(ExternalLogic externalLogic) {
		this.externalLogic = externalLogic;
	}

	/**
	 * @param turningToolLogic The <code>TurningToolLogic</code> that finds the unregistered participants.
	 */
	public void setTurningToolLogic(TurningToolLogic turningToolLogic) {
		this.turningToolLogic = turningToolLogic;
	}

	/**
	 * @param emailNotificationService The service that sends the registration prompt.
	 */
	public void setEmailNotificationService(EmailNotificationService emailNotificationService) {
		this.emailNotificationService = emailNotificationService;
	}

	/**
	 * @param userEid EID of the user the job runs as.
	 */
	public void setUserEid(String userEid) {
		this.userEid = userEid;
	}

	/**
	 * Executes the Quartz Job: signs the job's user in, enters the site named in the job data
	 * and sends the registration prompt to the site's students who have no device ID.
	 */
	public void execute(JobExecutionContext jobExecutionContext)
			throws JobExecutionException {
		// The target site comes only from the job data under "siteId"; without it the lookups
		// below run with a null site id.
		Map<?, ?> jobData = jobExecutionContext.getJobDetail().getJobDataMap();
		String siteId = (String)jobData.get(SITE_ID_PARAMETER);
		String sessionId = null;
		try {
			// Starts a session for userEid without a password, because a Quartz thread has no
			// signed-in user; userEid must be set and must name an existing user.
			sessionId = externalLogic.getSessionId(userEid, null, JOB_NAME);
			// Request and response are null because a job has no servlet call; this sets the
			// current location that later calls rely on.
			externalLogic.connectToSite(null, null, siteId);
			List<CourseParticipant> unregistered = turningToolLogic.getUnregisteredParticipants(siteId);
			// A site with no unregistered participants sends no mail.
			if (!unregistered.isEmpty()) {
				// The locale is passed as null.
				emailNotificationService.sendRegistrationPromptEmail(siteId, unregistered, null);
			}
			externalLogic.doUserLogout(sessionId);
		} catch (Exception e) {
			// Every failure, including mail errors, is rethrown as a JobExecutionException so
			// Quartz records the run as failed.
			throw new JobExecutionException(e);
		}
	}

	
}
