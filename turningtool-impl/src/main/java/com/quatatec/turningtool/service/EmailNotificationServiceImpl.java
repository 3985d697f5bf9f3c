package com.quatatec.turningtool.service;

import com.quatatec.turningtool.exception.MailSendingException;
import com.quatatec.turningtool.logic.ExternalLogic;
import com.quatatec.turningtool.model.CourseParticipant;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * This class handle the core functionality of the email notification.
 */
public class EmailNotificationServiceImpl implements EmailNotificationService 
{

	/**
	 * Name of the Resource Bundle holding the email message texts.
	 */
	public static final String RESOURCE_BUNDLE_NAME = "messages";
	
	/**
	 * Default Locale to use if a locale parameter is null.
	 */
	public static final Locale DEFAULT_LOCALE = Locale.ENGLISH;
	
	/**
	 * Label to be used to retrieve the email message subject.
	 */
	private static final String MISSING_DEVICEID_SUBJECT_LABEL = "missing_device_ids_subject";
	
	/**
	 * Label to be used to retrieve the unregistered device ID reminder email message body.
	 */
	private static final String MISSING_DEVICEID_CONTENT_LABEL = "missing_device_ids_content";
	
	/**
	 * Instance of {@link ExternalLogic}.
	 */
	private ExternalLogic externalLogic;
	
	/**
	 * Set the instance of the external logic.
	 * @param externalLogic External logic object.
	 */
	public void setExternalLogic(ExternalLogic externalLogic) {
		this.externalLogic = externalLogic;
	}

	/**
	 * {@inheritDoc}
	 */
	public void sendRegistrationPromptEmail(String siteId, List<CourseParticipant> unregisteredParticipants, Locale locale) throws MailSendingException 
	{
		// Load Resource Bundle
		ResourceBundle resourceBundle = ResourceBundle.getBundle(RESOURCE_BUNDLE_NAME, locale==null ? DEFAULT_LOCALE : locale);
		
		// load additional values required to send the email
		String from = externalLogic.getCurrentUserId();
		// The sender is the current user, so a call with no user in context depends on what the
		// external logic returns for that.
		String fromEmailName = externalLogic.getUserDisplayName(from);
		// The from address is a fixed no-reply mailbox on this server, while the display name is
		// the current user's name.
		String fromEmailAddress = "noreply@" + externalLogic.getServerName();
		
		String siteTitle = externalLogic.getLocationTitle(siteId);
		// get the site's portal page link
		String portalPageLink = externalLogic.getPortalPageUrl(siteId);
		// The content template refers to these as {0} for the site title and {1} for the portal
		// page link.
		Object[] messageParams = new Object[] { siteTitle, portalPageLink };
		
		String deviceIdSubject = resourceBundle.getString(MISSING_DEVICEID_SUBJECT_LABEL);
		// format the deviceid reminder message body
		String deviceIdMessageBody = MessageFormat.format(resourceBundle.getString(MISSING_DEVICEID_CONTENT_LABEL), messageParams);

		// Recipients are sent as undisclosed, so participants do not see each other's addresses.
		externalLogic.sendUndisclosedRecipientsMail(fromEmailAddress, fromEmailName, 
							getUnregisteredParticipantEmails(unregisteredParticipants), 
							deviceIdSubject, deviceIdMessageBody);
	}

	/**
	 * Get a list containing the email addresses of the unregistered participants list.
	 * 
	 * @param unregisteredParticipants Unregistered participants list.
	 * @return list of unregistered participant email addresses.
	 */
	private List<String> getUnregisteredParticipantEmails(
			List<CourseParticipant> unregisteredParticipants) {
		List<String> emailAddressList = new ArrayList<String>();
		// A null list throws NullPointerException here; an empty list gives an empty recipient
		// list.
		for ( CourseParticipant partic : unregisteredParticipants )
		{
			String participEmail = partic.getEmail();
			// Participants with a null or empty email are skipped, and duplicate addresses are
			// kept.
			if ( participEmail != null && participEmail.length() > 0 ) 
			{
				emailAddressList.add(participEmail);
			}
		}
		
		return emailAddressList;
	}
}
