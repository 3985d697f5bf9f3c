package com.quatatec.turningtool.service;

import com.quatatec.turningtool.exception.MailSendingException;
import com.quatatec.turningtool.model.CourseParticipant;

import java.util.List;
import java.util.Locale;

/**
 * Contract for emailing a registration prompt to the given participants of a site.
 */
public interface EmailNotificationService {
	/**
	 * Failure to send surfaces as the checked MailSendingException, so callers must handle it.
	 */
	void sendRegistrationPromptEmail(String siteId, List<CourseParticipant> unregisteredParticipants, Locale locale) throws MailSendingException;
}
