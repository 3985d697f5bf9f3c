/*
 * Implements the tool's service logic over three kinds of stored records. Device id mappings tie
 * an external device id to a user, either for one course site or for all courses. Grade escrows
 * hold scores posted by device id for a site and item title, and site settings hold per-site
 * options. Configuration, users, rosters, permissions and gradebook writes go through the injected
 * ExternalLogic, storage goes through the injected dao, and CAS or Shibboleth logins go through
 * helper classes. Saving a mapping replays unmigrated escrows for that device into the Sakai
 * gradebook, and saving an escrow pushes its score to the user whose mapping best matches the
 * device. Many checks read the current user and current location from ExternalLogic rather than
 * from their arguments.
 */
package com.quatatec.turningtool.logic;

import com.quatatec.turningtool.dao.TurningToolDao;
import com.quatatec.turningtool.exception.CourseException;
import com.quatatec.turningtool.exception.DeviceMappingException;
import com.quatatec.turningtool.exception.GradeEscrowRightsException;
import com.quatatec.turningtool.exception.GradeException;
import com.quatatec.turningtool.exception.GradebookScoreAlreadyExistsException;
import com.quatatec.turningtool.exception.GradebookScoreDoesNotExistException;
import com.quatatec.turningtool.exception.InvalidGradeCourseException;
import com.quatatec.turningtool.exception.InvalidGradeDeviceIdException;
import com.quatatec.turningtool.exception.SakaiGradebookRightsException;
import com.quatatec.turningtool.model.CourseBasedDeviceIdMapping;
import com.quatatec.turningtool.model.CourseParticipant;
import com.quatatec.turningtool.model.CourseSiteView;
import com.quatatec.turningtool.model.CustomUser;
import com.quatatec.turningtool.model.DeviceIdMapping;
import com.quatatec.turningtool.model.FunctionalCapability;
import com.quatatec.turningtool.model.GradeEscrow;
import com.quatatec.turningtool.model.GradebookItemView;
import com.quatatec.turningtool.model.StudentBean;
import com.quatatec.turningtool.model.TtSiteSettings;

import edu.yale.its.tp.cas.client.ServiceTicketValidator;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.sakaiproject.genericdao.api.search.Search;
import org.sakaiproject.site.api.Site;
import org.sakaiproject.site.api.SiteService;
import org.sakaiproject.user.api.User;
import org.sakaiproject.user.api.UserNotDefinedException;
import org.xml.sax.SAXException;

/**
 * Implementation of the TurningToolLogic interface
 *
 */
public class TurningToolLogicImpl implements TurningToolLogic {

	/**
	 * Logger logs log messages
	 */
	private static Log log = LogFactory.getLog(TurningToolLogicImpl.class);

	/**
	 * Set of functional capabilities for this service provider
	 */
	private static List<FunctionalCapability> capabilities = new ArrayList<FunctionalCapability>();
	static {
		// The list is static and filled once when the class loads, so every instance shares it and
		// getFunctionalCapabilities returns this same list object; it holds one capability with an
		// empty parameter list.
		capabilities.add(new FunctionalCapability(
				"getCoursesForTeacher",
				"Gets the courses for a given teacher", new ArrayList<>()));
	}


	/**
	 * DAO for persistence operations
	 */
	private TurningToolDao dao;
	/**
	 * ExternalLogic component for dispatching interaction with the environment
	 */
	private ExternalLogic externalLogic;
	/**
	 * Comparator for DeviceIdMapping objects
	 */
	private DeviceIdMappingComparator comparator;
	
	/**
	 * Used by the site-wide roster searches; when it was never injected, those searches log a
	 * message and behave as if no sites exist.
	 */
	private SiteService siteService;

	/**
	 * Setter method (Spring injection/configuration)
	 */
	public void setDao(TurningToolDao dao) {
		this.dao = dao;
	}

	/**
	 * Setter method (Spring injection/configuration)
	 */
	public void setExternalLogic(ExternalLogic externalLogic) {
		this.externalLogic = externalLogic;
	}

	/**
	 * Setter method (Spring injection/configuration)
	 */
	public void setComparator(DeviceIdMappingComparator comparator) {
		this.comparator = comparator;
	}

	/**
	 * Initialisation hook; logs a debug message
	 */
	public void init() {
		log.debug("init");
	}

	/**
	 * {@inheritDoc}
	 */
	public DEVICE_ID_FORMAT getDeviceIdFormat() {
		// The format setting is read on every call rather than cached, defaulting to hex;
		// isValidDeviceId, and through it every mapping and grade check, validates against the
		// format chosen here.
		return DEVICE_ID_FORMAT.getFormatFromString(
				externalLogic.getStringServerConfigParam("turningtool.deviceIdFormat", "hex"));
	}

	/**
	 * {@inheritDoc}
	 */
	public String getResponseWareUrl() {
		return externalLogic.getStringServerConfigParam("turningtool.responseWareURL", "http://www.rwpoll.com/");
	}

	/**
	 * {@inheritDoc}
	 */
	public String getCasLoginUrl() {
		// Builds root?cassvc=<service spec>&casurl=<authenticated-user page>, with the service
		// spec defaulting to CMS; with no login root configured the result is an empty string, not
		// null.
		StringBuffer resultBuffer = new StringBuffer();
		String casLoginUrlRoot = externalLogic.getStringServerConfigParam("turningtool.casLoginUrl", "");
		String casSvcParam = externalLogic.getStringServerConfigParam("turningtool.casServiceSpecification", "CMS");
		if (casLoginUrlRoot != null && casLoginUrlRoot.length() > 0) {
			resultBuffer.append(casLoginUrlRoot);
			resultBuffer.append('?');
			resultBuffer.append("cassvc");
			resultBuffer.append('=');
			resultBuffer.append(casSvcParam);
			resultBuffer.append('&');
			resultBuffer.append("casurl");
			resultBuffer.append('=');
			// The casurl value comes from getAuthUserIDUrl, so the CAS server is sent back to the
			// tool's GetAuthenticatedUser page.
			resultBuffer.append(getAuthUserIDUrl());
		}
		return resultBuffer.toString();
	}

	/**
	 * {@inheritDoc}
	 */
	public String getCasLogoutUrl() {
		return externalLogic.getStringServerConfigParam("turningtool.casLogoutUrl", "");
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean authenticateUser(String username, String password) {
		// Chooses the login mode from configuration: Shibboleth when its flag is set, otherwise
		// CAS when a CAS base URL is configured; both modes also need a non-empty portal URL to
		// act as the service URL.
		boolean isShibbolethEnabled = false;
		String shibbolethEnabled = externalLogic.getStringServerConfigParam(
				"turningtool.shibbolethEnabled", "");
		String casBaseUrl = externalLogic.getStringServerConfigParam(
				"turningtool.casBaseUrl", "");
		String serviceUrl = externalLogic.getPortalUrl();
		if (shibbolethEnabled != null && shibbolethEnabled.length() > 0) {
			// Boolean.valueOf treats only the text true, in any letter case, as on, so values such
			// as yes or 1 leave Shibboleth off.
			isShibbolethEnabled = Boolean.valueOf(shibbolethEnabled);
		}
		if(isShibbolethEnabled){
			
			// With Shibboleth on but no portal URL, the method falls through to false and does not
			// try CAS instead.
			if (serviceUrl != null && serviceUrl.length() > 0) {
				return authenticateShibbolethUser(username, password, serviceUrl);
			}
		}else if (casBaseUrl != null && casBaseUrl.length() > 0) {
			if (serviceUrl != null && serviceUrl.length() > 0) {
				return authenticateCASUser(username, password, serviceUrl, casBaseUrl);
			}
		}
		// Reached when no mode is configured or the chosen mode lacks its URL; the login then
		// counts as failed.
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean authenticateCASUser(String username, String password, String serviceUrl, String casBaseUrl) {
		try {
			// The service URL is cut down to scheme, host and an explicit port, dropping path and
			// query, so a portal URL with port 8443 and a path becomes just its scheme, host and
			// :8443.
			URI uri = new URI(serviceUrl);
			// URI.getPort returns -1 when the URL has no port; zero is also treated as no port so
			// that no :0 suffix is written.
			if (uri.getPort() != 0 && uri.getPort() != -1) {
				serviceUrl = uri.getScheme()+"://" + uri.getHost()+":"+uri.getPort();
			} else {
				serviceUrl = uri.getScheme()+"://"+uri.getHost();
			}
		} catch (URISyntaxException e) {
			// an unparseable service URL is not authenticated
			return false;
		}
		// A fresh helper is created per call and receives the CAS base URL, the reduced service
		// URL and the credentials in that order.
		return new CASAuthenticationLogicImpl().authenticateCASUser(casBaseUrl, serviceUrl, username, password);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean authenticateShibbolethUser(String username, String password, String serviceUrl) {
		try {
			// Reduces the service URL exactly as the CAS path does, keeping scheme, host and any
			// explicit port.
			URI uri = new URI(serviceUrl);
			if (uri.getPort() != 0 && uri.getPort() != -1) {
				serviceUrl = uri.getScheme()+"://" + uri.getHost()+":"+uri.getPort();
			} else {
				serviceUrl = uri.getScheme()+"://"+uri.getHost();
			}
		} catch (URISyntaxException e) {
			// an unparseable service URL is not authenticated
			return false;
		} 
		// Unlike the CAS helper, the Shibboleth helper takes the service URL first and needs no
		// separate base URL.
		return new ShibbolethAuthLogicImpl().authenticateShibbolethUser(serviceUrl, username, password);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public String getCasValidationUrl(String casticket) {
		// Same query layout as getCasLoginUrl with an extra casticket parameter; an unset
		// validation root again yields an empty string.
		StringBuffer resultBuffer = new StringBuffer();
		String casValidationUrlRoot = externalLogic.getStringServerConfigParam("turningtool.casValidationUrl", "");
		String casSvcParam = externalLogic.getStringServerConfigParam("turningtool.casServiceSpecification", "CMS");
		if (casValidationUrlRoot != null && casValidationUrlRoot.length() > 0) {
			resultBuffer.append(casValidationUrlRoot);
			resultBuffer.append('?');
			resultBuffer.append("cassvc");
			resultBuffer.append('=');
			resultBuffer.append(casSvcParam);
			resultBuffer.append('&');
			resultBuffer.append("casurl");
			resultBuffer.append('=');
			resultBuffer.append(getAuthUserIDUrl());
			resultBuffer.append('&');
			resultBuffer.append("casticket");
			resultBuffer.append('=');
			resultBuffer.append(casticket);
		}
		return resultBuffer.toString();
	}

	/**
	 * {@inheritDoc}
	 */
	public String getUserForCASTicket(String casticket) {
		// Returns the CAS user name for a ticket, or null when no validation root is configured,
		// the validation fails or an I/O or XML error occurs; those errors are logged rather than
		// thrown.
		String result = null;
		String casValidationUrlRoot = externalLogic.getStringServerConfigParam("turningtool.casValidationUrl", "");
		String casSvcParam = externalLogic.getStringServerConfigParam("turningtool.casServiceSpecification", "CMS");
		if (casValidationUrlRoot != null && casValidationUrlRoot.length() > 0) {
			ServiceTicketValidator ticketValidator = new ServiceTicketValidator();
			// The validator is configured with the validation root, the service spec as the
			// service and the authenticated-user page as proxy callback before validate is called.
			ticketValidator.setCasValidateUrl(casValidationUrlRoot);
			ticketValidator.setService(casSvcParam);
			ticketValidator.setProxyCallbackUrl(getAuthUserIDUrl());
			ticketValidator.setServiceTicket(casticket);
			try {
				ticketValidator.validate();
				String response = ticketValidator.getResponse();
				// The raw CAS response is logged at info level whether or not the ticket proved
				// valid.
				log.info("Validation against CAS returned \""+response+"\"");
				// result stays null unless the validator reports success, so callers can read null
				// as not authenticated.
				if (ticketValidator.isAuthenticationSuccesful()) {
					result = ticketValidator.getUser();
				}
			} catch (IOException e) {
				log.error("Error Validating CAS Ticket", e);
			} catch (SAXException e) {
				log.error("Error Validating CAS Ticket", e);
			} catch (ParserConfigurationException e) {
				log.error("Error Validating CAS Ticket", e);
			}
		}
		return result;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public String getAuthUserIDUrl() {
		// The page path is appended with no separator, so the configured tool base URL must end in
		// a slash for the result to be a proper URL.
		StringBuffer resultBuffer = new StringBuffer(externalLogic.getToolBaseURL());
		resultBuffer.append("turningtool/GetAuthenticatedUser.jsf");
		return resultBuffer.toString();
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isInstructorPurgeEnabled() {
		// All three switches below default to false when the server setting is absent.
		return externalLogic.getBooleanServerConfigParam("turningtool.enableInstructorDIDPurge", false);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isGradePercentageAsEarned() {
		// Passed to the gradebook writes in propagateToSakaiGradebook and exportToSakaiGradebook
		// as their percentage-as-earned argument.
		return externalLogic.getBooleanServerConfigParam("turningtool.gradePercentAsEarned", false);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isInstructorModifyAllCourseMappingsPermitted() {
		// Consulted only in the last permission branch of checkCanWriteMapping, where it lets an
		// instructor write all-courses mappings for students on the current roster.
		return externalLogic.getBooleanServerConfigParam("turningtool.instructorModAllCourses", false);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isValidDeviceId(String deviceId) {
		// Delegates to the configured format, so whether a string is valid depends on
		// turningtool.deviceIdFormat.
		return getDeviceIdFormat().validateDeviceIdFormat(deviceId);
	}

	public void setSiteService(SiteService siteService) {
		this.siteService = siteService;
	}

	/**
	 * @param userId Takes in a user Id
	 * @return List of site IDs associated with the user
	 */
	private List<String> allUserSites(String userId) {
		SiteService.SelectionType select = SiteService.SelectionType.ANY;
		SiteService.SortType sort = SiteService.SortType.NONE;

		List<Site> sites = new ArrayList<Site>();
		if (siteService == null) {
			log.info("SiteService returns null, please check TurningTechnologies Tool installation and the libraries for your Sakai version.");
		} else {
			try {
				sites = siteService.getSites(select, null, null, null, sort,null);
			} catch (Exception e) {
				log.info("Error retrieving list of sites", e);  
			}
		}

		List<String> usersSites = new ArrayList<String>();
		String siteId = new String();
		for (Iterator<Site> siteIterator = sites.iterator(); siteIterator.hasNext();) {
			Site site = siteIterator.next();
			siteId = site.getId(); 

			Collection<CourseParticipant> fromSakai = externalLogic.getParticipantList(siteId);

			for (Iterator<CourseParticipant> fromSakaiIterator = fromSakai.iterator(); fromSakaiIterator.hasNext();) {
				CourseParticipant preParticipant = fromSakaiIterator.next();

				if (preParticipant.getUserId().equals(userId)) {
					usersSites.add(siteId);
				}
			}
		}
		return usersSites;
	}

	/**
	 * @param userId Takes in a user Id
	 * @return List of all user ids in all the rosters the userId is associated with
	 */
	private List<String> allUserIdsPerUserSiteRosters (String userId){
		// site id is not needed for this call

		SiteService.SelectionType select = SiteService.SelectionType.ANY;
		// Returns the union of the student user ids of every site in which userId is itself a
		// listed student, in first-seen order without duplicates; checkCanWriteMapping uses it to
		// decide whether two users share a course. Every site is scanned, and each roster comes
		// from getRosterInternal, which keeps only students and also looks up mappings for each
		// one.
		SiteService.SortType sort = SiteService.SortType.NONE;
		List<Site> sites = new ArrayList<Site>();
		if (siteService == null) {
			log.info("SiteService returns null, please check TurningTechnologies Tool installation and the libraries for your Sakai version.");
		} else {
			try {
				// SelectionType.ANY with no filters asks for all sites; on any exception the list
				// stays empty and the method returns an empty result.
				sites = siteService.getSites(select, null, null, null, sort,null);
			} catch (Exception e) {
				log.info("Error retrieving list of sites", e);  
			}
		}

		// get all sites associated with user
		List<Site> usersSites = new ArrayList<Site>();
		List<String> result = new ArrayList<String>();

		for (Iterator<Site> siteIterator = sites.iterator(); siteIterator.hasNext();) {

			Site site = siteIterator.next();
			// Because getRosterInternal keeps students only, a user who is only an instructor in a
			// site is not found there.
			List<CourseParticipant> preRoster = getRosterInternal(site.getId());

			for (Iterator<CourseParticipant> preRosterIterator = preRoster.iterator(); preRosterIterator.hasNext();) {
				CourseParticipant preParticipant = preRosterIterator.next();

				if (preParticipant.getUserId().equals(userId)) {
					usersSites.add(site);
				}
			} 
		}

		// create list if users
		for (Iterator<Site> siteIterator1 = usersSites.iterator(); siteIterator1.hasNext();) 
		{ // for each site in the list
			Site userSite = siteIterator1.next();
			// Rosters of the user's sites are built again here; the contains check removes repeats
			// across sites, so rosters {A,B} and {B,C} give [A,B,C].
			List<CourseParticipant> postRoster = getRosterInternal(userSite.getId());


			// for each student in the roster corresponding to each user site
			for (Iterator<CourseParticipant> postRosterIter = postRoster.iterator(); postRosterIter.hasNext();)
			{ // for each student in the roster for that site
				CourseParticipant participant = postRosterIter.next();

				// if the user is not already in the list, add them
				if (!result.contains(participant.getUserId())) 
				{
					//because we want all students in the site, we don't need to check roles
					result.add(participant.getUserId());
				}
			}
		}

		return result;
	}


	/**
	 * {@inheritDoc}
	 */
	public int countAllMappings() {
		return dao.countAll(DeviceIdMapping.class);
	}

	/**
	 * {@inheritDoc}
	 */
	public MAPPING_ERROR checkCanWriteMapping(DeviceIdMapping mapping, String siteId, String userId) {
		// Checks run in a fixed order: argument errors throw, then data rules on the mapping
		// return a specific error, and only when those pass are the caller's permissions examined.
		if (mapping == null) {
			throw new IllegalArgumentException("Cannot pass null mapping into checkCanWriteMapping!");
		}
		if (userId == null) {
			throw new IllegalArgumentException("Cannot pass null user id into checkCanWriteMapping!");
		}
		// The device id format is checked before the user, so a mapping with both a bad device id
		// and no user reports INVALID_DEVICE_ID.
		if (!isValidDeviceId(mapping.getExternalDeviceId())) {
			return MAPPING_ERROR.INVALID_DEVICE_ID;
		}
		if (mapping.getUserId() == null) {
			return MAPPING_ERROR.USER_NOT_SPECIFIED;
		}
		// Fetched once and used by both branches; it may hold course mappings as well as
		// all-courses mappings for this device id.
		List<DeviceIdMapping> allCoursesMappings = findDeviceIdMappingsByDeviceId(mapping.getExternalDeviceId());
		if (mapping instanceof CourseBasedDeviceIdMapping) {
			// A site id is required only for course mappings; an all-courses mapping may be
			// checked with a null siteId.
			if (siteId == null) {
				throw new IllegalArgumentException("Cannot pass null site id into checkCanWriteMapping!");
			}
			CourseBasedDeviceIdMapping currentMapping = (CourseBasedDeviceIdMapping) mapping;
			if (currentMapping.getSiteId() == null) {
				return MAPPING_ERROR.COURSE_NOT_SPECIFIED;
			}
			// The mapping's site must equal the site being acted in, so a course mapping cannot be
			// written for another course from here.
			if (!siteId.equals(currentMapping.getSiteId())) {
				return MAPPING_ERROR.INVALID_COURSE;
			}
			// the device id may not be mapped to another user in this course
			List<CourseBasedDeviceIdMapping> currentMappings =
				findCourseBasedMappingsByDeviceId(siteId, currentMapping.getExternalDeviceId());
			// Rows of the same user are tolerated, so re-saving one's own course mapping passes;
			// any other user holding this device id in the course returns COURSE_MAPPING_EXISTS.
			for (CourseBasedDeviceIdMapping cdm : currentMappings) {
				if (!currentMapping.getUserId().equals(cdm.getUserId())) {
					return MAPPING_ERROR.COURSE_MAPPING_EXISTS;
				}
			}
			// Student ids of everyone who shares a site with the mapping's user, used below to
			// find conflicting all-courses mappings.
			List<String> currentRosterUserIds = allUserIdsPerUserSiteRosters(mapping.getUserId());
			if (!allCoursesMappings.isEmpty()) {
				for (DeviceIdMapping allCoursesMapping : allCoursesMappings) {
					if (!(allCoursesMapping instanceof CourseBasedDeviceIdMapping)) {
						List<String> allRosterUserIds = allUserIdsPerUserSiteRosters(allCoursesMapping.getUserId());
						// An all-courses mapping of the same device is skipped when it belongs to
						// the same user, or to a different user who shares no roster with this
						// user in either direction. Example: device D is mapped for all courses to
						// user B, and user A requests a course mapping for D; if A and B are
						// students in a common site, the result is ALL_COURSES_MAPPING_EXISTS,
						// otherwise the check moves on.
						if (allCoursesMapping.getUserId().equals(currentMapping.getUserId())
								|| (!allCoursesMapping.getUserId().equals(currentMapping.getUserId())
								&& !(currentRosterUserIds.contains(allCoursesMapping.getUserId())
								|| allRosterUserIds.contains(currentMapping.getUserId())))) {
							continue;
						}
						return MAPPING_ERROR.ALL_COURSES_MAPPING_EXISTS;
					}
				}
			}
		} else {
			// an all-courses mapping may not take a device id used by another user
			for (DeviceIdMapping allCoursesMapping : allCoursesMappings) {
				// When writing an all-courses mapping, any existing mapping of the device by
				// another user blocks it, whether that mapping is course-based or all-courses.
				if (!allCoursesMapping.getUserId().equals(mapping.getUserId())) {
					return MAPPING_ERROR.ALL_COURSES_MAPPING_EXISTS;
				}
			}
		}
		// Permission stage: writing one's own mapping is always allowed.
		if (userId.equals(mapping.getUserId())) {
			return MAPPING_ERROR.NO_ERROR;
		}
		// The write.any permission is checked in siteId, which may be null for an all-courses
		// mapping.
		if (externalLogic.isUserAllowedInLocation(userId, "turningtool.deviceid.write.any", siteId)) {
			return MAPPING_ERROR.NO_ERROR;
		}
		if (externalLogic.isUserAdmin(userId)) {
			return MAPPING_ERROR.NO_ERROR;
		}
		// An instructor in the current site may write a mapping for a student on that site's
		// roster; for an all-courses mapping this also needs the instructor-modify-all setting.
		if (siteId != null && siteId.equals(externalLogic.getCurrentLocationId())
				&& externalLogic.isCurrentUserInstructor()
				&& (mapping instanceof CourseBasedDeviceIdMapping || isInstructorModifyAllCourseMappingsPermitted())
				&& getRosterUserIds(siteId).contains(mapping.getUserId())) {
			return MAPPING_ERROR.NO_ERROR;
		}
		return MAPPING_ERROR.NO_PERMISSIONS;
	}

	/**
	 * {@inheritDoc}
	 */
	public ArrayList<DeviceIdMapping> deviceIdAlreadyInUse(DeviceIdMapping currentMapping, String locationId, String userId) {

		// Collects every existing mapping of the mapping's user that carries the same device id:
		// first the user's course mappings in locationId, then the user's non-deleted mappings
		// found by user id alone. saveMapping decides which of them to retire; the device id
		// comparison here is case-sensitive.
		ArrayList<DeviceIdMapping> dupeMap = new ArrayList<DeviceIdMapping>();
		// Get All of the current mapping for the user for the current course
		List<CourseBasedDeviceIdMapping> userMap = findCourseBasedMappingsByUserId(
				locationId, currentMapping.getUserId());
		for (Iterator<CourseBasedDeviceIdMapping> userMapIter = userMap
				.iterator(); userMapIter.hasNext();) {

			DeviceIdMapping current = userMapIter
					.next();
			// does the one found in process have the same device id as the one
			// that is found
			if (currentMapping.getExternalDeviceId().equals(
					current.getExternalDeviceId())) {
				dupeMap.add(current);
			}
		}
		List<DeviceIdMapping> userMapByUsr = findDeviceIdMappingsByUserId(currentMapping
				.getUserId());
		for (Iterator<DeviceIdMapping> userMapByUsrItr = userMapByUsr.iterator(); userMapByUsrItr
				.hasNext();) {
			DeviceIdMapping current = userMapByUsrItr.next();
			if (currentMapping.getExternalDeviceId().equals(
					current.getExternalDeviceId())) {
				dupeMap.add(current);
			}
		}
		return dupeMap;
	}

	/**
	 * {@inheritDoc}
	 */
	public void saveMapping(DeviceIdMapping mapping) throws DeviceMappingException {
		// Non-deleted mappings are checked, their duplicates are retired, and then the mapping is
		// stored; a mapping already flagged deleted skips the checks and the duplicate handling
		// and is stored directly.
		if (mapping == null) {
			throw new IllegalArgumentException("Null mapping passed to saveMapping");
		}

		//if you are deleting a DeviceIdMapping, do not proceed with type specific checking.
		if (!mapping.getDeleted())
		{
			// Uses the current location and current user, so saveMapping assumes a request context
			// in the course being edited.
			MAPPING_ERROR error = checkCanWriteMapping(mapping, externalLogic.getCurrentLocationId(), externalLogic.getCurrentUserId());
			if (error != MAPPING_ERROR.NO_ERROR) {
				// The MAPPING_ERROR name is appended to the message so callers can tell which rule
				// failed.
				throw new DeviceMappingException("The device id mapping cannot be saved: " + error);
			}
			//all device mappings will ask this
			ArrayList<DeviceIdMapping> dupeMap = deviceIdAlreadyInUse(mapping,
					externalLogic.getCurrentLocationId(), externalLogic.getCurrentUserId());
			// mark existing mappings of the same device id for this user as deleted
			for (Iterator<DeviceIdMapping> dupeMapItr = dupeMap.iterator(); dupeMapItr
			.hasNext();) {
				DeviceIdMapping duplicate = dupeMapItr
				.next();
				// If the duplicate is a course Based Mapping ( Not all courses mapping)
				if (CourseBasedDeviceIdMapping.class.isAssignableFrom(duplicate.getClass() ) )
				{
					// A course duplicate is retired only when it lies in the current site or when
					// the new mapping covers all courses. Example: the user already maps device D
					// in sites S1 and S2; a new course mapping in S1 retires only the S1 row,
					// while a new all-courses mapping retires both.
					CourseBasedDeviceIdMapping duped = (CourseBasedDeviceIdMapping)duplicate;
					// delete it if it is in the current course, or if the new mapping covers all courses
					if( duped.getSiteId().equals( externalLogic.getCurrentLocationId() ) || 
							!(mapping instanceof CourseBasedDeviceIdMapping))
					{
						duplicate.setDeleted(true);
						// Retired rows go through the normal save path, so each one also triggers
						// the escrow propagation in doMappingSaveInSiteUnchecked.
						saveCourseBasedMapping( (CourseBasedDeviceIdMapping) duplicate );
					}
				}	
				else{ // it must be an allCourse mapping
					// An existing all-courses mapping of the same device is retired whichever kind
					// of mapping is being saved.
					duplicate.setDeleted(true);					
					saveAllCoursesMapping(duplicate);
				}

			}		

		}


		// If the Mapping that is trying to be written to the DB is a course Based Mapping 
		if (mapping instanceof CourseBasedDeviceIdMapping) {
			// The new mapping is stored last, after all duplicates have been flagged deleted.
			saveCourseBasedMapping((CourseBasedDeviceIdMapping) mapping);
		} else {
			saveAllCoursesMapping(mapping);
		}
	}



	/**
	 * Handles the saving of the CourseBasedDeviceMapping as the current user in the current site.
	 * @param mapping CourseBasedDeviceIdMapping
	 * @throws DeviceMappingException
	 */
	private void saveCourseBasedMapping( CourseBasedDeviceIdMapping mapping) throws DeviceMappingException{
		// Fills in the current user and current location for the protected overload.
		saveCourseBasedMapping(mapping, externalLogic.getCurrentUserId(), externalLogic.getCurrentLocationId());
	}
	/**
	 * Saves a Course Based Device Mapping
	 * @param mapping
	 * @param userId
	 * @param locationId
	 * @throws DeviceMappingException
	 */
	protected void saveCourseBasedMapping( CourseBasedDeviceIdMapping mapping, String userId, String locationId 
	) throws DeviceMappingException{


		//all Course Based Mappings will ask this 
		if (mapping.getUserId() == null) {
			// Mappings arriving through saveMapping's checked path already have a user, since
			// checkCanWriteMapping rejects a null one; this fill matters for deleted mappings and
			// for direct calls of this overload.
			mapping.setUserId(userId);
		}

		doMappingSaveAsUserInSite(mapping, userId, locationId);

	}
	/**
	 * Saves an All Courses Device Mapping
	 * @param mapping
	 * @throws DeviceMappingException
	 */
	private void saveAllCoursesMapping( DeviceIdMapping mapping
	) throws DeviceMappingException{

		//Do not Need to set The Current Site
		if (mapping.getUserId() == null) {
			// Same fallback as for course mappings; an all-courses mapping carries no site, so
			// none is set.
			mapping.setUserId(externalLogic.getCurrentUserId());
		}
		doDeviceIdMappingSave(mapping);
	}
	/**
	 * Do the main DeviceIdMapping Save.
	 * @param mapping
	 * @throws DeviceMappingException
	 */
	private void doDeviceIdMappingSave(DeviceIdMapping mapping) throws DeviceMappingException {
		// Propagation uses the current location as its site, so saving an all-courses mapping
		// replays only the escrows of the site the user is in.
		doMappingSaveAsUserInSite(mapping, externalLogic.getCurrentUserId(), externalLogic.getCurrentLocationId()
		);
	}

	/**
	 * Saves Mapping as the given user in the given site.
	 * @param mapping
	 * @throws DeviceMappingException
	 */
	private void doMappingSaveAsUserInSite( DeviceIdMapping mapping,
			String userId, String siteId
	) throws DeviceMappingException {
			doMappingSaveInSiteUnchecked(mapping, siteId);
	}

	/**
	 * Save mapping ensuring the propagation to gradebook
	 * @param mapping
	 * @param siteId
	 * @throws DeviceMappingException
	 */
	protected void doMappingSaveInSiteUnchecked(DeviceIdMapping mapping, String siteId) throws DeviceMappingException {
		// The dao save runs before the escrows are scanned, so the mapping has been handed to the
		// dao even when propagation then fails.
		dao.save(mapping);
		log.info("Saved DeviceIdMapping: "+mapping.getId()+":"+mapping.getExternalDeviceId());
		try {
			// need to propagate mapping changes to the sakai grade book
			// This will catch the case that if a student got a grade for a
			// device id that was not mapped correctly, then it will popagate
			// to the Sakai grade book
			for (GradeEscrow escrow : findUnmigratedGrades(siteId)) {
				// The device id match ignores letter case, so a mapping for 1A2B3C picks up an
				// escrow posted as 1a2b3c; override is false, so escrows already migrated are left
				// as they are.
				if (mapping.getExternalDeviceId().equalsIgnoreCase(escrow.getExternalDeviceId())) {
					propagateToSakaiGradebook(escrow, false);
				}
			}
		} catch (GradeException e) {
			// A GradeException from propagation is reported as a DeviceMappingException carrying
			// the original message.
			throw new DeviceMappingException("Error propagating Device ID modification to gradebook: "+e.getMessage());
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public DeviceIdMapping findBestMatchByUserIdAndSiteId(String userId,
			String siteId) throws DeviceMappingException {
		// viewing another user's mapping needs the view permission
		if (!externalLogic.getCurrentUserId().equals(userId)) {
			// Looking up someone else's mapping needs admin rights or the view.all permission in
			// the current location; one's own lookup needs none.
			checkMappingPermissions("turningtool.deviceid.view.all");
		}
		
		// Uses the roster rule: the earliest course mapping in the site wins, otherwise the latest
		// all-courses mapping.
		return findLatestDeviceByUserIdAndSiteIdInternal(userId, siteId);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isAllMappingsCreatedForCourse(String userId, String siteId)
	{
		// True only when the user has both a course mapping in siteId and at least one all-courses
		// mapping; an empty list or a null siteId gives false, since a null siteId never matches a
		// course mapping's site.
		boolean result = false;
		boolean courseBasedFound = false;
		boolean allCoursesFound = false;
		List<DeviceIdMapping> candidates =
			findDeviceIdMappingsByUserAndSite(userId, siteId);
		for (DeviceIdMapping mapping : candidates) {
			if (CourseBasedDeviceIdMapping.class.isAssignableFrom(mapping.getClass())) {
				CourseBasedDeviceIdMapping current = CourseBasedDeviceIdMapping.class.cast(mapping);
				if (current.getSiteId().equals(siteId)) {
					courseBasedFound = true;
				}
			}else {
				allCoursesFound = true;			}
			// Stops scanning as soon as both kinds have been seen.
			result = courseBasedFound && allCoursesFound;
			if (result) {
				break;
			}
		}
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	public DeviceIdMapping findMappingById(Long id) { 
		// Returns whatever the dao finds for the id; the deleted flag is not consulted here.
		return dao.findById(DeviceIdMapping.class, id);
	}

	/**
	 * {@inheritDoc}
	 */
	public DeviceIdMapping findBestMatchByDeviceIdAndSiteId(String deviceId, String siteId)
	throws DeviceMappingException {
		// Any device lookup by id, even for one's own device, needs admin rights or the view.all
		// permission.
		checkMappingPermissions("turningtool.deviceid.view.all");
		return findBestByDeviceIdAndSiteIdInternal(deviceId, siteId);
	}

	public List<DeviceIdMapping> findAllDeviceIdMappings() {
		// Only rows whose deleted flag is false are returned.
		return dao.findBySearch(DeviceIdMapping.class, new Search("deleted", Boolean.FALSE));
	}

	public List<DeviceIdMapping> findDeviceIdMappingsByUserId(String userId) {
		// Non-deleted mappings of one user, across all sites and both mapping kinds.
		return dao.findBySearch(DeviceIdMapping.class, new Search (
				new String[] { "deleted", "userId" }, new Object[] { Boolean.FALSE, userId }));
	}

	public void saveDeviceIdMapping(DeviceIdMapping mapping)
	throws DeviceMappingException {
		
		Iterator itr;
		
		try{
			itr = this.dao.getPersistentClasses().iterator();
			
			while(itr.hasNext()){
				Class obj = (Class)itr.next();
				
				System.out.println(obj.getName());
			}
			
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		// Stores through the dao directly, with no checkCanWriteMapping call, no duplicate
		// retirement and no grade propagation, unlike saveMapping.
		dao.save(mapping);
		
	}

	public void updateDeviceIdMapping(DeviceIdMapping mapping)
	throws DeviceMappingException {
		// Also a plain dao call with no checks and no propagation.
		dao.update(mapping);
	}



	public List<DeviceIdMapping> findDeviceIdMappingsByUserAndSite(
			String userId, String siteId) {
		// With a null siteId every non-deleted mapping of the user is returned; otherwise
		// all-courses mappings are kept and course mappings only for that site. Example:
		// all-courses X, S1 mapping Y and S2 mapping Z, filtered for S1, give [X, Y].
		List<DeviceIdMapping> result = findDeviceIdMappingsByUserId(userId);
		if (siteId != null) {
			List<DeviceIdMapping> candidates = result;
			result = new ArrayList<DeviceIdMapping>();
			for (DeviceIdMapping candidate : candidates) {
				if (CourseBasedDeviceIdMapping.class.isAssignableFrom(candidate.getClass()))
				{
					CourseBasedDeviceIdMapping cbCandidate =
						CourseBasedDeviceIdMapping.class.cast(candidate);
					if (siteId.equals(cbCandidate.getSiteId())) {
						result.add(cbCandidate);
					}
				}
				else
				{
					result.add(candidate);
				}
			}
		}
		return result;
	}

	public ArrayList<CustomUser> getUserByDeviceId(String externalDeviceId) throws UserNotDefinedException {
		ArrayList<CustomUser> userDevicemapping = new ArrayList<CustomUser>();
		// Looks up mappings by device id alone, so the result may list several users, one entry
		// per mapping row.
		List<DeviceIdMapping> mapping = findUserByDeviceIdMappingsByDeviceId(externalDeviceId);
		for (int index = 0; index < mapping.size(); index++) {
			DeviceIdMapping deviceIdMapping = mapping.get(index);

			String userId = deviceIdMapping.getUserId();
			Long primaryId = deviceIdMapping.getId();

			// The mapping's userId is passed to getUserByEid, so it is used as an enterprise id
			// here.
			User user = externalLogic.getUserByEid(userId);

			// The second field joins first and last name with one space; each entry also carries
			// the mapping's primary key and device id so callers can act on that exact row.
			CustomUser userMapping = new CustomUser(user.getDisplayName() ,user.getFirstName() +" "+ user.getLastName(), user.getEid(), primaryId, user.getEmail(), mapping.get(index).getExternalDeviceId());
			userDevicemapping.add(userMapping);
		}
		return userDevicemapping;
	}

	public List<DeviceIdMapping> findDeviceIdMappingsByDeviceId(
			String externalDeviceId) {
		// Any filtering by deleted flag or ordering comes from the named query definition, not
		// from this method.
		return dao.findByNamedQuery(DeviceIdMapping.class, "mappingsByDeviceId", new Object[] { externalDeviceId });
	}

	public List<DeviceIdMapping> findUserByDeviceIdMappingsByDeviceId(String externalDeviceId){
		// Unlike the other searches, this one has no deleted criterion, so retired mappings for
		// the device are included.
		return dao.findBySearch(DeviceIdMapping.class, new Search(new String[] { "externalDeviceId" }, new Object[] { externalDeviceId  }));
	}

	public void deleteDeviceIdMappings(List<DeviceIdMapping> deviceIdMappingList) throws DeviceMappingException {
		DeviceIdMapping deviceIdMapping = null;
		for(Iterator<DeviceIdMapping> iterator = deviceIdMappingList.iterator(); iterator.hasNext();){

			deviceIdMapping = iterator.next();
			// Each row is removed through dao.delete, which differs from saveMapping's retirement
			// by setting the deleted flag.
			dao.delete(deviceIdMapping);
		}


	}

	public void deleteDeviceIdMapping(DeviceIdMapping deviceIdMapping)
	throws DeviceMappingException {
		
		dao.delete(deviceIdMapping);
	}

	public List<CourseBasedDeviceIdMapping> findAllCourseBasedMappingsForSite(
			String siteId) {
		// Non-deleted course mappings of one site; all-courses mappings are not included.
		return dao.findBySearch(CourseBasedDeviceIdMapping.class, new Search (
				new String[] { "deleted", "siteId" }, new Object[] { Boolean.FALSE, siteId }));
	}

	public List<CourseBasedDeviceIdMapping> findCourseBasedMappingsByUserId(
			String siteId, String userId) {
		// Non-deleted course mappings of one user in one site; deviceIdAlreadyInUse relies on it
		// for the current course.
		return dao.findBySearch(CourseBasedDeviceIdMapping.class, new Search (
				new String[] { "deleted", "siteId", "userId" }, new Object[] { Boolean.FALSE, siteId, userId }));
	}

	public List<CourseBasedDeviceIdMapping> findCourseBasedMappingsByDeviceId(
			String siteId, String externalDeviceId) {
		
		// The positional parameters are device id then site id, and this order must match the
		// named query's parameter order.
		return dao.findByNamedQuery(CourseBasedDeviceIdMapping.class, "courseBasedMappingsByDeviceId", new Object[] {externalDeviceId, siteId});
		
	}

	public List<GradeEscrow> findUnmigratedGrades(String siteId) {
		// Escrows whose score has not yet reached the gradebook; doMappingSaveInSiteUnchecked
		// scans these after every mapping save.
		return dao.findBySearch(GradeEscrow.class, 
				new Search(
						new String[] { "siteId", "migrated"}, 
						new Object[] { siteId, Boolean.FALSE }));
	}

	public List<GradeEscrow> findEscrowsForUnregisteredDevices(String siteId)
	throws GradeException {
		// Needs admin rights or grade view.all; keeps escrows from the named query whose device id
		// is not held by any student on the site roster.
		checkGradePermissions("turningtool.grade.view.all");
		List<GradeEscrow> result = new ArrayList<GradeEscrow>();
		// The roster device ids come from getRosterInternal, which records one preferred mapping
		// per student, so an older second device of a student counts as unregistered.
		List<String> rosterDeviceIds = getRosterDeviceIds(siteId); 
		List<GradeEscrow> candidates = dao.findByNamedQuery(GradeEscrow.class, "unregisteredDeviceIds", new Object[] { siteId });
		for (GradeEscrow candidate : candidates) {
			if (!rosterDeviceIds.contains(candidate.getExternalDeviceId())) {
				result.add(candidate);
			}
		}
		return result;
	}

	public List<GradeEscrow> findGradeEscrowsForDeviceId(String siteId,
			String externalDeviceId) {
		return dao.findBySearch(GradeEscrow.class, 
				new Search(
						new String[] { "siteId", "externalDeviceId" }, 
						new Object[] { siteId, externalDeviceId }));
	}

	public List<GradeEscrow> findMigratedGradeEscrowsForDeviceId(String siteId,
			String externalDeviceId) {
		return dao.findBySearch(GradeEscrow.class, 
				new Search(
						new String[] { "siteId", "externalDeviceId", "migrated" }, 
						new Object[] { siteId, externalDeviceId, Boolean.TRUE }));
	}

	public GradeEscrow findGradeEscrowRecord(String assignmentTitle, String externalDeviceId) {
		// The site is taken from the current location.
		return findGradeEscrowRecord(externalLogic.getCurrentLocationId(), assignmentTitle,
				externalDeviceId);
	}

	public GradeEscrow findGradeEscrowRecord(String siteId, String assignmentTitle, String externalDeviceId)
	{
		GradeEscrow result = null;
		// The item title is matched against externalItemId; site, title and device id together
		// identify one score.
		List<GradeEscrow> resultList = dao.findBySearch(GradeEscrow.class, 
				new Search(
						new String[] { "siteId", "externalItemId", "externalDeviceId" }, 
						new Object[] { siteId, assignmentTitle, externalDeviceId }));
		if (!resultList.isEmpty()) {
			// Only the first match is used if several rows share site, title and device id.
			result = resultList.get(0);
		}
		return result;
	}

	public void deleteGradesForAssignment(String assignmentTitle) throws GradeException {
		List<GradeEscrow> escrows =
			findGradeEscrowsForAssignmentTitle(externalLogic.getCurrentLocationId(), assignmentTitle);
		// The escrows of the current site are removed first, then the gradebook column with the
		// same title.
		dao.deleteSet(new HashSet<GradeEscrow>(escrows));
		externalLogic.deleteGradebookColumn(assignmentTitle);
	}

	/**
	 * {@inheritDoc}
	 */
	public int purgeDeviceIdMappings() throws DeviceMappingException {
		// Only an administrator may purge every mapping; the instructor switch is not consulted
		// here.
		if (!externalLogic.isUserAdmin(externalLogic.getCurrentUserId())) {
			throw new DeviceMappingException("You must be an administrator to purge all mappings");
		}
		// Returns the count the dao reports for the rows it marked deleted.
		return dao.setAllDeviceIdMappingsDeleted();
	}

	/**
	 * {@inheritDoc}
	 */
	public int purgeDeviceIdMappingsForCourse(String siteId) throws DeviceMappingException {
		// Course purge needs admin rights or deviceid.write.any in the current location; course
		// mappings of siteId are marked deleted.
		checkMappingPermissions("turningtool.deviceid.write.any");
		return dao.setAllCourseBasedDeviceIdMappingsDeletedForCourse(siteId);
	}

	/**
	 * Save a grade escrow
	 * @param gradeEscrow GradeEscrow to save
	 * @throws GradeException
	 */
	private void doSaveGradeEscrow(GradeEscrow gradeEscrow, boolean override) throws GradeException {
		if (gradeEscrow == null) {
			throw new IllegalArgumentException("Null grade escrow passed to saveGradeEscrow");
		}
		if (gradeEscrow.getSiteId() == null) {
			// A missing site is filled from the current location before the check, so such an
			// escrow always passes the course match.
			gradeEscrow.setSiteId(externalLogic.getCurrentLocationId());
		}
		// Checked without override, so an existing record with another id for the same site, item
		// and device fails with GRADE_EXISTS; the update paths pass the stored record itself,
		// whose id matches, to get past this.
		GRADING_ERROR error =
			checkCanWriteEscrow(gradeEscrow, externalLogic.getCurrentLocationId(), 
					externalLogic.getCurrentUserId());
		processGradingError(error);
		log.debug("In saveGradeEscrow with grade escrow for:"+gradeEscrow.getExternalDeviceId());
		dao.save(gradeEscrow);
		log.info("Saved GradeEscrow: "+gradeEscrow.getId()+":"+gradeEscrow.getExternalDeviceId());
		// The score reaches the gradebook only after the escrow is stored; override decides
		// whether an already migrated escrow is pushed again.
		propagateToSakaiGradebook(gradeEscrow, override);
	}
	
	private void doSaveGradeEscrow(GradeEscrow gradeEscrow, boolean override, String userId) throws GradeException {
		if (gradeEscrow == null) {
			throw new IllegalArgumentException("Null grade escrow passed to saveGradeEscrow");
		}
		if (gradeEscrow.getSiteId() == null) {
			gradeEscrow.setSiteId(externalLogic.getCurrentLocationId());
		}
		GRADING_ERROR error =
			checkCanWriteEscrow(gradeEscrow, externalLogic.getCurrentLocationId(), 
					externalLogic.getCurrentUserId());
		processGradingError(error);
		log.debug("In saveGradeEscrow with grade escrow for:"+gradeEscrow.getExternalDeviceId());
		dao.save(gradeEscrow);
		log.info("Saved GradeEscrow: "+gradeEscrow.getId()+":"+gradeEscrow.getExternalDeviceId());
		// This overload skips the device lookup and writes the score for userId directly; with a
		// null userId no gradebook write happens and the escrow stays unmigrated.
		propagateToSakaiGradebook(gradeEscrow, override,userId);
	}

	/*
	 * Convenience methods
	 */

	/**
	 * Constructs a populated roster
	 * @param siteId Site to query
	 * @return List of roster entries
	 */
	private List<CourseParticipant> getRosterInternal(String siteId) {
		List<CourseParticipant> result = new ArrayList<CourseParticipant>();
		Collection<CourseParticipant> fromSakai = externalLogic.getParticipantList(siteId);
		for (CourseParticipant participant : fromSakai) {
			// Only participants ExternalLogic reports as students are kept; everyone else is
			// dropped from the roster.
			if (externalLogic.isStudentUser(participant.getUserId(), siteId)) {
				// At most one mapping is attached per student, chosen by
				// findLatestDeviceByUserIdAndSiteIdInternal, so the map has zero or one entry
				// keyed by device id.
				DeviceIdMapping participantMapping = findLatestDeviceByUserIdAndSiteIdInternal(participant.getUserId(), siteId); //the preferred mapping of this user for this site
				Map<String, DeviceIdMapping> deviceMappingMap = new HashMap<String, DeviceIdMapping>(); //empty map
				if (participantMapping != null) {
					deviceMappingMap.put(participantMapping.getExternalDeviceId(), participantMapping); //if participantMapping exist then add device id to empty map <deviceID,actual device id mapping object>
				}
				// The participant objects returned by ExternalLogic are modified in place and then
				// returned.
				participant.setDeviceMappingMap(deviceMappingMap);
				result.add(participant);
			}
		}
		return result;
	}

	/**
	 * Constructs a populated roster
	 * @param siteId Site to query
	 * @return List of roster entries
	 */
	private List<CourseParticipant> getDeviceRosterInternal(String siteId) {
		List<CourseParticipant> result = new ArrayList<CourseParticipant>();
		Collection<CourseParticipant> fromSakai = externalLogic.getParticipantList(siteId);
		StudentBean student=null;
		
		for (CourseParticipant participant : fromSakai) {
			
			// Needs both the ExternalLogic student check and a role named Student in any letter
			// case.
			if (externalLogic.isStudentUser(participant.getUserId(), siteId) && participant.getRole().equalsIgnoreCase("Student")) {
				
				List<DeviceIdMapping> rcDeviceIdList = new ArrayList<DeviceIdMapping>();
				List<DeviceIdMapping> rwDeviceIdList = new ArrayList<DeviceIdMapping>();
				
				DeviceIdMapping rcParticipantMapping = null;
				DeviceIdMapping rwParticipantMapping = null;
				List<DeviceIdMapping> allCandidates = findDeviceIdMappingsByUserAndSite(participant.getUserId(), siteId);
				
				for(int index=0; index<allCandidates.size();index++){
					
					DeviceIdMapping deviceIdMapping = allCandidates.get(index);
					
					// Device ids of length 6 go to the rc list and those of length 8 to the rw
					// list; mappings of any other length are not shown on this roster.
					if(deviceIdMapping.getExternalDeviceId().length()==6){
						rcDeviceIdList.add(deviceIdMapping);
					}else if(deviceIdMapping.getExternalDeviceId().length()==8){
						rwDeviceIdList.add(deviceIdMapping);
					}
				}
				
				
				// Each list yields its newest mapping, so a student shows at most one rc and one
				// rw device.
				rcParticipantMapping= filterDeviceIdBydate(rcDeviceIdList);
				rwParticipantMapping= filterDeviceIdBydate(rwDeviceIdList);
				
				
				student = new StudentBean();
				
				if(rcParticipantMapping!=null)
				{
					student.setResponseCard(rcParticipantMapping.getExternalDeviceId());
					student.setStudentRCDeviceMappingId(rcParticipantMapping.getId());
				}
				if(rwParticipantMapping!=null){
					student.setResponseWare(rwParticipantMapping.getExternalDeviceId());
					student.setStudentRWDeviceMappingId(rwParticipantMapping.getId());
				}
            
				participant.setStudentBean(student);				
				result.add(participant);
			}
		}
		return result;
	}
	
	/**
	 * Picks the most recently created mapping from an RC or RW device list
	 * @param candidates Mappings to choose from
	 * @return the latest created mapping, or null if the list is empty
	 */
	private DeviceIdMapping filterDeviceIdBydate(List<DeviceIdMapping> candidates){
		DeviceIdMapping result=null;
		if(!candidates.isEmpty()){
			// Sorts the caller's list in place, newest createDate first; mappings created on day 1
			// and day 3 return the day-3 mapping.
			Collections.sort(candidates,
					new Comparator<DeviceIdMapping>(){
				public int compare(DeviceIdMapping object1, DeviceIdMapping object2) {
					return object2.getCreateDate().compareTo(object1.getCreateDate());
				}
			}
			);
			
			result = candidates.get(0);
		}
		return result;
		
	}

	/**
	 * @param userId
	 * @param siteId
	 * @return Map<String, DeviceIdMapping> of all device id mappings for the specified user in the specified course
	 */
	private Map<String, DeviceIdMapping> findByUserAndSiteIdInternal(String userId,
			String siteId) {
		Map<String, DeviceIdMapping> result = new HashMap<String, DeviceIdMapping>();
		List<DeviceIdMapping> mappings = findDeviceIdMappingsByUserAndSite(userId, siteId);
		// After sorting, later entries overwrite earlier ones with the same device id, so the last
		// mapping in comparator order wins for each key.
		Collections.sort(mappings, comparator);
		for (DeviceIdMapping mapping : mappings) {
			result.put(mapping.getExternalDeviceId(), mapping);
		}
		return result;
	}

	/**
	 * Return the mapping to store in the roster population task.
	 * @param userId User ID to filter on
	 * @param siteId Site to filter on
	 * @return DeviceIdMapping to use for the roster
	 */
	private DeviceIdMapping findLatestDeviceByUserIdAndSiteIdInternal(String userId, String siteId) {
		DeviceIdMapping result = null;
		List<DeviceIdMapping> candidates = findDeviceIdMappingsByUserAndSite(userId, siteId);
		//Collects all of the possible devices id mappings for this user, oldest first
		Collections.sort(candidates, 
				new Comparator<DeviceIdMapping>(){
			public int compare(DeviceIdMapping object1, DeviceIdMapping object2) {
				return object1.getCreateDate().compareTo(object2.getCreateDate());
			}
		}
		);
		// the first mapping for this course wins; otherwise the latest all-courses mapping is used
		for (DeviceIdMapping candidate : candidates) {
			if (!CourseBasedDeviceIdMapping.class.isAssignableFrom(candidate.getClass())) {
				result = candidate;
			} else {
				CourseBasedDeviceIdMapping cbCandidate =
					CourseBasedDeviceIdMapping.class.cast(candidate);
				// findDeviceIdMappingsByUserAndSite already limits course mappings to siteId, so
				// with a non-null site this test passes; with a null site no course mapping
				// matches and only all-courses mappings can be chosen.
				if (cbCandidate.getSiteId().equals(siteId)) {
					result = candidate;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * @param userId
	 * @param siteId
	 * @return the preferred DeviceIdMapping for the specified user id and site id combination
	 */
	private DeviceIdMapping findBestByUserIdAndSiteIdInternal(String userId, String siteId) {
		DeviceIdMapping result = null;
		List<DeviceIdMapping> candidates = findDeviceIdMappingsByUserAndSite(userId, siteId);
		Collections.sort(candidates, comparator);
		for (DeviceIdMapping candidate : candidates) {
			if (!CourseBasedDeviceIdMapping.class.isAssignableFrom(candidate.getClass())) {
				result = candidate;
				break;
			} else {
				CourseBasedDeviceIdMapping cbCandidate =
					CourseBasedDeviceIdMapping.class.cast(candidate);
				if (cbCandidate.getSiteId().equals(siteId)) {
					result = candidate;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * @param externalDeviceId
	 * @param siteId
	 * @return the preferred DeviceIdMapping for the specified device id in the specified course
	 */
	private DeviceIdMapping findBestByDeviceIdAndSiteIdInternal(String externalDeviceId, String siteId) {
		DeviceIdMapping result = null;
		// Candidates come from the named device id query and are ordered by the injected
		// comparator; the first all-courses mapping or course mapping of siteId in that order
		// wins. Example: ordered as course-in-S2 then all-courses X, a lookup for S1 returns X.
		List<DeviceIdMapping> candidates = findDeviceIdMappingsByDeviceId(externalDeviceId);
		Collections.sort(candidates, comparator);
		for (DeviceIdMapping candidate : candidates) {
			if (!CourseBasedDeviceIdMapping.class.isAssignableFrom(candidate.getClass())) {
				result = candidate;
				break;
			} else {
				CourseBasedDeviceIdMapping cbCandidate =
					CourseBasedDeviceIdMapping.class.cast(candidate);
				if (cbCandidate.getSiteId().equals(siteId)) {
					result = candidate;
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * @param siteId
	 * @return List of all User IDs corresponding to the roster for the specified course
	 */
	private List<String> getRosterUserIds(String siteId) {
		// User ids of the site's students, used by the instructor branch of checkCanWriteMapping.
		List<String> result = new ArrayList<String>();
		List<CourseParticipant> roster = getRosterInternal(siteId);
		for (CourseParticipant participant : roster) {
			result.add(participant.getUserId());
		}
		return result;
	}

	/**
	 * @param siteId
	 * @return List of all Device IDs corresponding to the roster for the specified course
	 */
	private List<String> getRosterDeviceIds(String siteId) {
		List<String> result = new ArrayList<String>();
		List<CourseParticipant> roster = getRosterInternal(siteId);
		for (CourseParticipant participant : roster) {
			// Device ids come from the map getRosterInternal attached, so each student contributes
			// at most its one preferred device.
			Set<String> deviceIds = participant.getDeviceIds();
			if (!deviceIds.isEmpty()) {
				result.addAll(deviceIds);
			}
		}
		return result;
	}

	/**
	 * Update user scores in the gradebook
	 * @param assignmentTitle Item to update
	 * @param userScores Scores to set
	 * @param maxPoints Max points for the assignment
	 * @param isOverrideOperation Is this an override/add operation?
	 * @throws GradeException
	 */
	private void updateUserScores(String assignmentTitle,
			Map<String, String> userScores, double maxPoints,
			boolean isOverrideOperation) throws GradeException {
		
			// Passes straight through to ExternalLogic; isOverrideOperation is its last argument.
			externalLogic.updateGradebookColumnScore(assignmentTitle,
					userScores, maxPoints, isOverrideOperation);
		
	}

	/**
	 * Writes the grade for the given user directly to the Sakai gradebook.
	 * @param userId
	 * @param gradeEscrow
	 * @param override
	 * @throws GradeException
	 */
	private void exportToSakaiGradebook(String userId, GradeEscrow gradeEscrow,
			boolean override) throws GradeException {
		
		boolean percentageAsEarned = isGradePercentageAsEarned();
		// The score is set directly for userId; the escrow is not stored or marked migrated here.
		externalLogic.setGradebookColumnScore(gradeEscrow.getExternalItemId(),
				userId, gradeEscrow.getPointsEarned(),
				gradeEscrow.getPointsPossible(), percentageAsEarned);
	}	

	/**
	 * Saves the grade to the sakai gradebook for the user mapped to the device id
	 * and marks the escrow as migrated; already migrated grades are skipped unless overriding
	 * @param gradeEscrow
	 * @param override
	 * @throws GradeException
	 */
	private void propagateToSakaiGradebook(GradeEscrow gradeEscrow, boolean override)
	throws GradeException {
		// An escrow already migrated is pushed again only when override is true.
		if (gradeEscrow.getMigrated() && !override) {
			return;
		}
		// The user is found through the device's best mapping in the escrow's site; when none
		// exists the escrow stays unmigrated until a matching mapping is saved and
		// doMappingSaveInSiteUnchecked replays it.
		DeviceIdMapping match = findBestByDeviceIdAndSiteIdInternal(gradeEscrow.getExternalDeviceId(), gradeEscrow.getSiteId());
		if (match != null) {
			boolean percentageAsEarned = isGradePercentageAsEarned();
			Map<String, String> userScores = new HashMap<String, String>();
			// The score map is keyed by user id with the earned points as text, so 7.5 points
			// become the string 7.5.
			userScores.put(match.getUserId(), Double.toString(gradeEscrow.getPointsEarned()));
			externalLogic.updateGradebookColumnScore(gradeEscrow.getExternalItemId(),
					userScores, gradeEscrow.getPointsPossible(), percentageAsEarned);
			// The escrow is flagged migrated and stored again only after the gradebook call
			// returns without throwing.
			gradeEscrow.setMigrated(Boolean.TRUE);
			dao.save(gradeEscrow);
			log.info("Saved GradeEscrow: "+gradeEscrow.getId()+":"+
					gradeEscrow.getExternalDeviceId()+" -- Migrated: "+gradeEscrow.getMigrated());
		}
	}
	
	

	private void propagateToSakaiGradebook(GradeEscrow gradeEscrow, boolean override, String userId)
	throws GradeException {
		
		if (gradeEscrow.getMigrated() && !override) {
			return;
		}
		// Same flow as the device-based version, with the given user replacing the mapping lookup.
		if (userId != null) {
			boolean percentageAsEarned = isGradePercentageAsEarned();
			Map<String, String> userScores = new HashMap<String, String>();
			userScores.put(userId, Double.toString(gradeEscrow.getPointsEarned()));
			externalLogic.updateGradebookColumnScore(gradeEscrow.getExternalItemId(),
					userScores, gradeEscrow.getPointsPossible(), percentageAsEarned);
			gradeEscrow.setMigrated(Boolean.TRUE);
			dao.save(gradeEscrow);
			log.info("Saved GradeEscrow: "+gradeEscrow.getId()+":"+
					gradeEscrow.getExternalDeviceId()+" -- Migrated: "+gradeEscrow.getMigrated());
		}
		
	}
	
	
	

	/**
	 * Saves the grade to the sakai gradebook for the given user and marks the escrow as migrated
	 * @param gradeEscrow
	 * @param override
	 * @throws GradeException
	 */
	private void propagateToSakaiGradebookByIndividual(String userId,GradeEscrow gradeEscrow, boolean override)
	throws GradeException {
		if (gradeEscrow.getMigrated() && !override) {
			return;
		}
		boolean percentageAsEarned = isGradePercentageAsEarned();
		externalLogic.setGradebookColumnScore(gradeEscrow.getExternalItemId(),
				userId,gradeEscrow.getPointsEarned(),
				gradeEscrow.getPointsPossible(), percentageAsEarned);
		gradeEscrow.setMigrated(Boolean.TRUE);
		dao.save(gradeEscrow);
		log.info("Saved GradeEscrow: "+gradeEscrow.getId()+":"+gradeEscrow.getExternalDeviceId()+" -- Migrated: "+gradeEscrow.getMigrated());
	}	

	/**
	 * Process an error in the mapping domain
	 * @param error Error of current operation
	 * @throws DeviceMappingException
	 */
	private void processMappingError(MAPPING_ERROR error)
	throws DeviceMappingException {
		if (error.isError()) {
			throw new DeviceMappingException("You lack the security rights to perform the requested operation on the Device ID");
		}
	}

	/**
	 * Process an error in the grading domain
	 * @param error Error of current operation
	 * @throws GradeException
	 */
	private void processGradingError(GRADING_ERROR error)
	throws GradeException {
		// Each error is turned into its own GradeException subtype so callers can tell rights
		// problems from missing or duplicate scores; NO_ERROR returns without throwing.
		if (error.isError()) {
			if (error == GRADING_ERROR.NO_PERMISSIONS) {
				throw new GradeEscrowRightsException("The current user: "+
						externalLogic.getCurrentUserId()+" does not have rights to access/modify the gradebook for the site: "+
						externalLogic.getCurrentLocationId());
			} else if (error == GRADING_ERROR.GRADE_EXISTS) {
				throw new GradebookScoreAlreadyExistsException("A score for this course, device ID and item title already exists");
			} else if (error == GRADING_ERROR.GRADE_NOT_EXISTS) {
				throw new GradebookScoreDoesNotExistException("No score for this course, device ID and item title was found; cannot override/add");
			} else if (error == GRADING_ERROR.INVALID_DEVICE_ID) {
				throw new InvalidGradeDeviceIdException("The Device ID for this record is formatted incorrectly, so will not ever correspond to a Device ID in the system");
			} else if (error == GRADING_ERROR.INVALID_COURSE || error == GRADING_ERROR.COURSE_NOT_SPECIFIED) {
				// Both a site mismatch and a missing site end in the same exception type.
				throw new InvalidGradeCourseException("The Course for this record is null or does not match the current course");
			} else if (error == GRADING_ERROR.NO_SAKAI_PERMISSIONS) {
				throw new SakaiGradebookRightsException("You do not have rights to save grades to the Sakai Gradebook");
			} else {
				// Any other error, such as a missing device id or item title, becomes a plain
				// GradeException with the error's message.
				throw new GradeException("Grading error encountered: "+error.getErrorMsg());
			}
		}
	}

	/**
	 * Checks if the current user is an admin or has the passed permission for Gradebook operations
	 * @param permission Permission to check
	 * @throws GradeException If the current user doesn't have the required permission
	 */
	private void checkGradePermissions(String permission) throws GradeException {
		String currentUserId = externalLogic.getCurrentUserId();
		boolean isAdmin = externalLogic.isUserAdmin(currentUserId);
		boolean isAllowed = externalLogic.isUserAllowedInLocation(currentUserId, 
				permission, externalLogic.getCurrentLocationId());
		// Either admin rights or the named permission in the current location is enough.
		if (!isAdmin && !isAllowed) {
			throw new GradeException("You do not have the proper privileges to perform this operation");
		}
	}

	/**
	 * Checks if the current user may perform Course operations
	 * @param permission Permission to check
	 * @throws CourseException If the current user doesn't have the required privileges
	 */
	private void checkCoursePermissions(String permission) throws CourseException {
		// Checks the current user in the current location.
		checkCoursePermissionsForUserAndSite(permission, externalLogic.getCurrentUserId(), externalLogic.getCurrentLocationId());
	}

	/**
	 * Checks if a user is an admin, has the passed permission, or the current user is an instructor
	 * @param permission Permission to check
	 * @param userId User to check
	 * @param locationId Location/site to check
	 * @throws CourseException If none of these holds
	 */
	private void checkCoursePermissionsForUserAndSite(String permission, String userId, String locationId) throws CourseException {
		boolean isAdmin = externalLogic.isUserAdmin(userId);
		boolean isAllowed = externalLogic.isUserAllowedInLocation(userId, 
				permission, locationId);
		// The instructor checks look at the current user, not at userId, so either test can grant
		// access even when userId is someone else.
		boolean isInstructor = externalLogic.isCurrentUserInstructor();
		boolean isInstructorPrivileges = externalLogic.isCurrentUserHasInstructorPrivileges();
		if (!isAdmin && !isAllowed && !isInstructor && !isInstructorPrivileges) {
			throw new CourseException("You do not have the proper privileges to perform this operation");
		}
	}

	/**
	 * Checks if the current user is an admin or has the passed permission for Device ID Mapping operations
	 * @param permission Permission to check
	 * @throws DeviceMappingException If the current user doesn't have the required permission
	 */
	private void checkMappingPermissions(String permission) throws DeviceMappingException {
		String currentUserId = externalLogic.getCurrentUserId();
		boolean isAdmin = externalLogic.isUserAdmin(currentUserId);
		boolean isAllowed = externalLogic.isUserAllowedInLocation(currentUserId, 
				permission, externalLogic.getCurrentLocationId());
		// Same rule as checkGradePermissions, failing with a DeviceMappingException instead.
		if (!isAdmin && !isAllowed) {
			throw new DeviceMappingException("You do not have the proper privileges to perform this operation");
		}
	}

	/**
	 * @param siteId
	 * @param assignmentTitle
	 * @return all grade escrows for the assignment in the site
	 */
	private List<GradeEscrow> findGradeEscrowsForAssignmentTitle(String siteId, String assignmentTitle) {
		// Returns every escrow of the item in the site, migrated or not, with no device filter.
		return dao.findBySearch(GradeEscrow.class, 
				new Search(
						new String[] { "siteId", "externalItemId" }, 
						new Object[] { siteId, assignmentTitle }));
	}

	/**
	 * {@inheritDoc}
	 */
	public List<CourseParticipant> getTurningPointRosterForAllDevice(String siteId) throws CourseException {
		// Course permission allows admins, holders of roster.view.all, instructors and users with
		// instructor privileges.
		checkCoursePermissions("turningtool.roster.view.all");
		return getTurningPointRosterUncheckedForAllDevice(siteId);
	}

	/**
	 * {@inheritDoc}
	 */
	public List<CourseParticipant> getTurningPointRoster(String siteId) throws CourseException {
		checkCoursePermissions("turningtool.roster.view.all");
		return getTurningPointRosterUnchecked(siteId);
	}

	protected List<CourseParticipant> getTurningPointRosterUncheckedForAllDevice(String siteId) {
		// Same students as the plain roster, but each carries every mapping for the site keyed by
		// device id rather than a single preferred one.
		return getRosterInternalForAllDevice(siteId);
	}
	
	/**
	 * Constructs a populated roster
	 * @param siteId Site to query
	 * @return List of roster entries
	 */
	private List<CourseParticipant> getRosterInternalForAllDevice(String siteId) {
		List<CourseParticipant> result = new ArrayList<CourseParticipant>();
		Collection<CourseParticipant> fromSakai = externalLogic.getParticipantList(siteId);
      
		for (CourseParticipant participant : fromSakai) {
			if (externalLogic.isStudentUser(participant.getUserId(), siteId)) {
				
				// The map comes from findByUserAndSiteIdInternal, so when two rows share a device
				// id the last in comparator order is kept.
				Map<String, DeviceIdMapping> deviceMappingMap = findByUserAndSiteIdInternal(participant.getUserId(), siteId); //ONE user and all there devices for this site
				participant.setDeviceMappingMap(deviceMappingMap);
				result.add(participant);
			}
		}
		return result;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public List<CourseParticipant> getTurningPointDeviceRoster(String siteId) throws CourseException {
		// Same course permission check as the other roster views, returning the rc and rw device
		// view.
		checkCoursePermissions("turningtool.roster.view.all");
		return getTurningPointDeviceRosterUnchecked(siteId);
	}

	protected List<CourseParticipant> getTurningPointRosterUnchecked(String siteId) {
		return getRosterInternal(siteId);
	}
	
	protected List<CourseParticipant> getTurningPointDeviceRosterUnchecked(String siteId) {
		return getDeviceRosterInternal(siteId);
	}

	/**
	 * {@inheritDoc}
	 */
	public List<CourseParticipant> getUnregisteredParticipants(String siteId) throws CourseException {
		List<CourseParticipant> result = new ArrayList<CourseParticipant>();
		List<CourseParticipant> candidates = getTurningPointRoster(siteId);
		for (CourseParticipant participant : candidates) {
			// Keeps students with no preferred mapping; the role test is on top of the student
			// check inside getRosterInternal.
			if (participant.getDeviceIds().isEmpty()&&participant.getRole().equalsIgnoreCase("Student")) {
				result.add(participant);
			}
		}
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	public List<FunctionalCapability> getFunctionalCapabilities() {
		// The shared static list is returned itself, not a copy.
		return capabilities;
	}

	/**
	 * {@inheritDoc}
	 */
	public List<CourseSiteView> getCurrentUserIntegratedCoursesTaught()
	throws CourseException {
		// Site selection is left entirely to ExternalLogic.
		return externalLogic.getUpdateableToolEnabledSites();
	}

	/**
	 * {@inheritDoc}
	 */
	public void createGradebookItem(String assignmentTitle, double points)
	throws GradeException {
		// With checkAlreadyExists false the column is always added, even if one with this title
		// exists.
		createGradebookItem(assignmentTitle, points, false);
	}

	/**
	 * {@inheritDoc}
	 */
	public void createGradebookItem(String assignmentTitle, double points, boolean checkAlreadyExists) throws GradeException {
	
		// With the check on, an existing column is left as it is and its points are not updated.
		if (checkAlreadyExists && externalLogic.isGradebookColumnDefined(assignmentTitle)) {
			return;
		} else {
			externalLogic.addGradebookColumn(assignmentTitle, points);
		}
		
	}

	/**
	 * {@inheritDoc}
	 */
	public List<GradebookItemView> getGradebookItems() throws GradeException {
		List<GradebookItemView> result = new ArrayList<GradebookItemView>();
		List<GradebookItemView> candidates = externalLogic.getGradebookItems();
		for (GradebookItemView candidate : candidates) {
			// Keeps only items whose creator is one of the two integration creator names, hiding
			// items other tools made.
			if ("TurningTechnologies Sakai Integration".equals(
					candidate.getCreator()) || "TurningPoint Sakai Integration".equals(
							candidate.getCreator())) {
				result.add(candidate);
			}
		}
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	public void saveGradeEscrows(List<GradeEscrow> gradeEscrows)
	throws GradeException {
	
		// A null list throws, while an empty list does nothing.
		if (gradeEscrows == null) {
			throw new IllegalArgumentException("List of grade escrows is null");
		}
		Set<String> visitedAssignmentTitles = new HashSet<String>();
		for (GradeEscrow escrow : gradeEscrows) {
			// Each distinct item title gets one column creation per call; escrows titled Q1, Q1,
			// Q2 create two columns, Q1 then Q2.
			if (!visitedAssignmentTitles.contains(escrow.getExternalItemId())) {
				createGradebookItem(escrow.getExternalItemId(), escrow.getPointsPossible());
				visitedAssignmentTitles.add(escrow.getExternalItemId());
			}
			// Saved without override, so a title and device already stored in the site fails with
			// GRADE_EXISTS and stops the loop, leaving earlier escrows saved.
			doSaveGradeEscrow(escrow, false);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void addToExistingGradeEscrow(GradeEscrow gradeEscrow)
	throws GradeException {

		// Adds points to an existing escrow without changing its points possible; with no existing
		// record it fails with GRADE_NOT_EXISTS.
		updateExistingGradeEscrow("addToExistingGradeEscrow", gradeEscrow, true, false);

	}

	/**
	 * {@inheritDoc}
	 */
	public void overrideExistingGradeEscrows(List<GradeEscrow> gradeEscrows)
	throws GradeException {
		// Processed in order; the first failure throws and leaves the earlier overrides in place.
		for (GradeEscrow escrow : gradeEscrows) {
			overrideExistingGradeEscrow(escrow);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void overrideExistingGradeEscrow(GradeEscrow gradeEscrow)
	throws GradeException {
		// Replaces both earned and possible points, or stores the escrow as new when no record
		// exists.
		updateExistingGradeEscrow("overrideExistingGradeEscrow", gradeEscrow, false, true);
	}
	
	public void overrideExistingGradeEscrow(GradeEscrow gradeEscrow, String userId)
	throws GradeException {
		// Same override, but the score is pushed to the given user rather than through a device
		// lookup.
		updateExistingGradeEscrow("overrideExistingGradeEscrow", gradeEscrow, false, true, userId);
		
	}

	/**
	 * Adds to or overrides the points of an existing grade escrow and saves it
	 */
	private void updateExistingGradeEscrow(String functionName,
			GradeEscrow gradeEscrow, boolean addPointsEarned, boolean updatePointsPossible) throws GradeException {
		GRADING_ERROR error = GRADING_ERROR.NO_ERROR;
		if (gradeEscrow == null) {
			throw new IllegalArgumentException("Null grade escrow passed to "+functionName);
		}
		log.debug("In "+functionName+" with grade escrow for:"+gradeEscrow.getExternalDeviceId());
		// Field errors are recorded here and thrown by processGradingError at the end, so nothing
		// is looked up or saved when a field is missing.
		error = checkRequiredFields(gradeEscrow);
		if (!error.isError()) {
			GradeEscrow lookup =
				findGradeEscrowRecord(gradeEscrow.getSiteId(), gradeEscrow.getExternalItemId(),
						gradeEscrow.getExternalDeviceId());
			//with no existing record, an override saves the passed escrow as a new one
			if (lookup != null) {
				// Example: a stored score of 5 with an add of 3 becomes 8; in override mode the
				// stored 5 is simply replaced by the new value.
				double newPointsEarned = gradeEscrow.getPointsEarned();
				if (addPointsEarned) {
					double currentEarnedPoints = lookup.getPointsEarned();
					double additionalEarnedPoints = gradeEscrow.getPointsEarned();
					newPointsEarned = currentEarnedPoints + additionalEarnedPoints;
				}
				lookup.setPointsEarned(newPointsEarned);
				if (updatePointsPossible) {
					lookup.setPointsPossible(gradeEscrow.getPointsPossible());
				}
				error = GRADING_ERROR.NO_ERROR;
			} else if(updatePointsPossible) {
				// In override mode with no stored record, the incoming escrow itself is saved as a
				// new one.
				lookup = gradeEscrow;
				error = GRADING_ERROR.NO_ERROR;
			} else {
				// Adding to a score that does not exist is an error, unlike override.
				error = GRADING_ERROR.GRADE_NOT_EXISTS;
			}
			if (!error.isError()) {
				// Saved with override true so an already migrated escrow is pushed to the
				// gradebook again with its new value.
				doSaveGradeEscrow(lookup, true);
			}
		}
		// Throws only when an error was recorded; after a successful save error is NO_ERROR and
		// this returns quietly.
		processGradingError(error);
	}
	
	private void updateExistingGradeEscrow(String functionName,
			GradeEscrow gradeEscrow, boolean addPointsEarned,
			boolean updatePointsPossible, String userId) throws GradeException {
		// Identical rules to the overload above; only the final save differs, sending the score to
		// userId.
		GRADING_ERROR error = GRADING_ERROR.NO_ERROR;
		if (gradeEscrow == null) {
			throw new IllegalArgumentException("Null grade escrow passed to "+functionName);
		}
		log.debug("In "+functionName+" with grade escrow for:"+gradeEscrow.getExternalDeviceId());
		error = checkRequiredFields(gradeEscrow);
		if (!error.isError()) {
			GradeEscrow lookup =
				findGradeEscrowRecord(gradeEscrow.getSiteId(), gradeEscrow.getExternalItemId(),
						gradeEscrow.getExternalDeviceId());
			//with no existing record, an override saves the passed escrow as a new one
			if (lookup != null) {
				double newPointsEarned = gradeEscrow.getPointsEarned();
				if (addPointsEarned) {
					double currentEarnedPoints = lookup.getPointsEarned();
					double additionalEarnedPoints = gradeEscrow.getPointsEarned();
					newPointsEarned = currentEarnedPoints + additionalEarnedPoints;
				}
				lookup.setPointsEarned(newPointsEarned);
				if (updatePointsPossible) {
					lookup.setPointsPossible(gradeEscrow.getPointsPossible());
				}
				error = GRADING_ERROR.NO_ERROR;
			} else if(updatePointsPossible) {
				lookup = gradeEscrow;
				error = GRADING_ERROR.NO_ERROR;
			} else {
				error = GRADING_ERROR.GRADE_NOT_EXISTS;
			}
			if (!error.isError()) {
				doSaveGradeEscrow(lookup, true, userId);
			}
		}
		processGradingError(error);
		
	}		

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.quatatec.turningtool.logic.TurningToolLogic#postGrade(java.lang.String, java.lang.String,
	 *      double, double, boolean, boolean)
	 */
	public void postGrade(String itemTitle, String deviceId, double pointsEarned, double pointsPossible, boolean override, boolean add)
			throws GradeException {
		// Either flag makes the write check tolerate an existing record for the same title and
		// device.
		boolean isOverrideOperation = override || add;

		// Override replaces a score and add accumulates into it, so both at once is rejected
		// before any work.
		if (override && add) {
			throw new GradeException("Cannot Override *AND* Add to the current score!");
		}
		// The escrow is built for the current location, which also makes the site match in
		// checkCanWriteEscrow pass.
		GradeEscrow candidate =
			new GradeEscrow(externalLogic.getCurrentLocationId(), itemTitle, deviceId, pointsEarned, pointsPossible);

		GRADING_ERROR error =
			checkCanWriteEscrow(candidate, externalLogic.getCurrentLocationId(), externalLogic.getCurrentUserId(), isOverrideOperation);
		// The permission and field check runs before any branch, so a rejected call changes
		// nothing.
		processGradingError(error);
		if (override) {
			// add/override the grade into the escrow table
			overrideExistingGradeEscrow(candidate);
		} else if (add) {
			// Add goes through addToExistingGradeEscrow, which fails if there is no earlier score
			// to add to.
			addToExistingGradeEscrow(candidate);
		} else {
			// create gradebook item if it doesn't exist
			createGradebookItem(itemTitle, pointsPossible, true);
			// save the escrow and push the score to the gradebook
			doSaveGradeEscrow(candidate, isOverrideOperation);
		}
	
	}
	
	/**
	 * Same flow as postGrade, except that override and new posts push the score to userId; the add
	 * branch still finds the user through the device mapping.
	 */
	public void postGrade(String itemTitle, String deviceId, double pointsEarned, double pointsPossible, boolean override, boolean add, String userId)
	throws GradeException {
		
		boolean isOverrideOperation = override || add;
		
		if (override && add) {
			throw new GradeException("Cannot Override *AND* Add to the current score!");
		}
		GradeEscrow candidate =
			new GradeEscrow(externalLogic.getCurrentLocationId(), itemTitle, deviceId, pointsEarned, pointsPossible);
		
		GRADING_ERROR error =
			checkCanWriteEscrow(candidate, externalLogic.getCurrentLocationId(), externalLogic.getCurrentUserId(), isOverrideOperation);
		processGradingError(error);
		if (override) {
			// add/override the grade into the escrow table
			overrideExistingGradeEscrow(candidate, userId);
		} else if (add) {
			addToExistingGradeEscrow(candidate);
		} else {
			// create gradebook item if it doesn't exist
			createGradebookItem(itemTitle, pointsPossible, true);
			// save the escrow and push the score to the gradebook
			doSaveGradeEscrow(candidate, isOverrideOperation, userId);
		}
		
		
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	public void exportIndividualGrade(String userId, String itemTitle, double pointsEarned, double pointsPossible, boolean override, boolean updatePointsPossible)
	throws GradeException {
		// No escrow is stored: the check looks only at site, item title and permissions, and the
		// score goes straight to userId.
		boolean isOverrideOperation = override || updatePointsPossible;
		GradeEscrow candidate =
			new GradeEscrow(externalLogic.getCurrentLocationId(), itemTitle, "", pointsEarned, pointsPossible);
		
		GRADING_ERROR error =
			checkCanExportIndividualGrade(candidate, externalLogic.getCurrentLocationId(), externalLogic.getCurrentUserId());
		processGradingError(error);
		// Nothing is written when override is false.
		if (override) {
			
			error = checkForRequiredFields(candidate);
			if (!error.isError()) {
				
				exportToSakaiGradebook(userId, candidate, isOverrideOperation);
			}
			processGradingError(error);
		} 
	}

	/**
	 * {@inheritDoc}
	 */
	public void updateUserScores(Map<String, String> userScores, String itemTitle, double pointsPossible, boolean override, boolean updatePointsPossible)
	throws GradeException {
		// A permission check only; no escrows are looked up or stored.
		boolean isOverrideOperation = override || updatePointsPossible;
		
		GRADING_ERROR error =
			checkCanUpdateUserScores(externalLogic.getCurrentLocationId(), externalLogic.getCurrentUserId());
		processGradingError(error);
		// Scores are written only when override is true; otherwise the call returns after the
		// permission check.
		if (override) {
			if (!error.isError()) {
				updateUserScores(itemTitle, userScores, pointsPossible, isOverrideOperation);
			}
			processGradingError(error);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void updateSakaiUserScores(Map<String, String> userScores, String itemTitle, double pointsPossible, boolean override, boolean updatePointsPossible)
	throws GradeException {
		boolean isOverrideOperation = override || updatePointsPossible;
		
		GRADING_ERROR error =
			checkCanUpdateUserScores(externalLogic.getCurrentLocationId(), externalLogic.getCurrentUserId());
		processGradingError(error);
		if (override) {
			if (!error.isError()) {
				// Same checks as updateUserScores, but the scores go through ExternalLogic's Sakai
				// gradebook user-score call instead.
				externalLogic.updateSakaiGradebookUserScore(itemTitle, userScores, pointsPossible, isOverrideOperation);
			}
			processGradingError(error);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void postIndividualGrade(String itemTitle, String deviceId, double pointsEarned, double pointsPossible, boolean override, boolean updatePointsPossible) 
	throws GradeException {
		// Either flag makes the write check tolerate an existing record for the same title and
		// device.
		boolean isOverrideOperation = override || updatePointsPossible;
		GradeEscrow candidate =
			new GradeEscrow(externalLogic.getCurrentLocationId(), itemTitle, deviceId, pointsEarned, pointsPossible);
		
		GRADING_ERROR error =
			checkCanWriteEscrow(candidate, externalLogic.getCurrentLocationId(), externalLogic.getCurrentUserId(), isOverrideOperation);
		processGradingError(error);
		if (override) {
			// The override path replaces the stored earned points, unlike
			// addToExistingGradeEscrow, which adds to them.
			error = checkRequiredFields(candidate);
			if (!error.isError()) {
				
				GradeEscrow lookup = findGradeEscrowRecord(candidate.getSiteId(), candidate.getExternalItemId(),
						candidate.getExternalDeviceId());
				if (lookup != null) {
					lookup.setPointsEarned(pointsEarned);
					if (updatePointsPossible) {
						lookup.setPointsPossible(candidate.getPointsPossible());
					}
					error = GRADING_ERROR.NO_ERROR;
				} else if (updatePointsPossible) {
					lookup = candidate;
					error = GRADING_ERROR.NO_ERROR;
				} else {
					error = GRADING_ERROR.GRADE_NOT_EXISTS;
				}
				if (!error.isError()) {
					doSaveGradeEscrow(lookup, isOverrideOperation);
				}
			}
			processGradingError(error);
		} else {
			// Without override, updatePointsPossible selects adding to the existing score; with
			// neither flag a new score is posted.
			if (updatePointsPossible) {
				// add the grade to the existing escrow
				addToExistingGradeEscrow(candidate);
			} else {
				// create gradebook item if it doesn't exist
				createGradebookItem(itemTitle, pointsPossible, true);
				// save the escrow and push the score to the gradebook
				doSaveGradeEscrow(candidate, isOverrideOperation);
			}
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public GRADING_ERROR checkCanWriteEscrow(GradeEscrow gradeEscrow,
			String siteId, String userId) {
		// The three-argument form is the no-override check, as used by doSaveGradeEscrow.
		return checkCanWriteEscrow(gradeEscrow, siteId, userId, false);
	}

	/**
	 * {@inheritDoc}
	 */
	public GRADING_ERROR checkCanExportIndividualGrade(GradeEscrow gradeEscrow,
			String siteId, String userId) {
		// Like checkCanWriteEscrow without device id rules: the site must match, the item title
		// must be set, and a non-admin needs grade.write.any plus the right to write to the Sakai
		// gradebook.
		GRADING_ERROR result = GRADING_ERROR.NO_ERROR;
		if (siteId == null) {
			throw new IllegalArgumentException("Cannot pass null site id into checkCanWriteEscrow!");
		}
		
		result = checkForRequiredFields(gradeEscrow);
		// The site mismatch is tested before the field result is used, so a mismatched site
		// reports INVALID_COURSE even when the item title is also missing.
		if (!siteId.equals(gradeEscrow.getSiteId())) {
			return GRADING_ERROR.INVALID_COURSE;
		} else if (!result.isError()) {
			
			if (!externalLogic.isUserAdmin(userId)) {
				if (!externalLogic.isUserAllowedInLocation(userId,
						"turningtool.grade.write.any", siteId)) {
					return GRADING_ERROR.NO_PERMISSIONS;
				} else {
					if (!externalLogic.isUserAllowedToWriteToSakaiGradebook(userId, siteId)) {
						return GRADING_ERROR.NO_SAKAI_PERMISSIONS;
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public GRADING_ERROR checkCanUpdateUserScores(String siteId, String userId) {
		// Needs only a site id; non-admins need grade.write.any and the Sakai gradebook write
		// right, and admins pass without either test.
		GRADING_ERROR result = GRADING_ERROR.NO_ERROR;
		if (siteId == null) {
			throw new IllegalArgumentException("Cannot pass null site id into checkCanWriteEscrow!");
		}
		
		if (!result.isError()) {
			if (!externalLogic.isUserAdmin(userId)) {
				if (!externalLogic.isUserAllowedInLocation(userId,
						"turningtool.grade.write.any", siteId)) {
					return GRADING_ERROR.NO_PERMISSIONS;
				} else {
					if (!externalLogic.isUserAllowedToWriteToSakaiGradebook(userId, siteId)) {
						return GRADING_ERROR.NO_SAKAI_PERMISSIONS;
					}
				}
			}
		}
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	public GRADING_ERROR checkCanWriteEscrow(GradeEscrow gradeEscrow,
			String siteId, String userId, boolean override) {
		// Order of results: argument errors throw, a site mismatch returns INVALID_COURSE, field
		// errors come next, then permissions, and finally the duplicate-record test when override
		// is false.
		GRADING_ERROR result = GRADING_ERROR.NO_ERROR;
		if (gradeEscrow == null) {
			throw new IllegalArgumentException("Cannot pass null grade record into checkCanWriteEscrow!");
		}
		if (siteId == null) {
			throw new IllegalArgumentException("Cannot pass null site id into checkCanWriteEscrow!");
		}
		
		result = checkRequiredFields(gradeEscrow);
		// An escrow with a null site is caught here, not by checkRequiredFields:
		// siteId.equals(null) is false, so it reports INVALID_COURSE rather than
		// COURSE_NOT_SPECIFIED.
		if (!siteId.equals(gradeEscrow.getSiteId())) {
			return GRADING_ERROR.INVALID_COURSE;
		} else if (!result.isError()) {
			// Admins skip both permission tests; other users need grade.write.any and then the
			// right to write to the Sakai gradebook.
			if (!externalLogic.isUserAdmin(userId)) {
				if (!externalLogic.isUserAllowedInLocation(userId,
						"turningtool.grade.write.any", siteId)) {
					return GRADING_ERROR.NO_PERMISSIONS;
				} else {
					if (!externalLogic.isUserAllowedToWriteToSakaiGradebook(userId, siteId)) {
						return GRADING_ERROR.NO_SAKAI_PERMISSIONS;
					}
				}
			}
			// The lookup runs in every case but affects the result only when override is false.
			GradeEscrow lookup =
				findGradeEscrowRecord(gradeEscrow.getSiteId(), gradeEscrow.getExternalItemId(),
						gradeEscrow.getExternalDeviceId());
			// without override, a different existing record for the same item and device blocks the write
			if (!override && lookup != null) {
				if (lookup != null) {
					if (!lookup.getId().equals(gradeEscrow.getId())) {
						return GRADING_ERROR.GRADE_EXISTS;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Checks to make sure the course and item fields are populated for a grade record
	 * @param gradeEscrow
	 * @return Grading error specifying if there are problems
	 */
	private GRADING_ERROR checkForRequiredFields(GradeEscrow gradeEscrow) {
		// Checks only site and item title; the export path uses it because it carries no device
		// id.
		if (gradeEscrow.getSiteId() == null) {
			return GRADING_ERROR.COURSE_NOT_SPECIFIED;
		} else if (gradeEscrow.getExternalItemId() == null) {
			return GRADING_ERROR.ASSIGNMENT_NOT_SPECIFIED;
		}
		return GRADING_ERROR.NO_ERROR;
	}
	
	/**
	 * Checks to make sure all of the required fields are populated for a grade record
	 * @param gradeEscrow
	 * @return Grading error specifying if there are problems
	 */
	private GRADING_ERROR checkRequiredFields(GradeEscrow gradeEscrow) {
		// Fields are tested in order site, device id, device id format, item title, so only the
		// first problem is reported.
		if (gradeEscrow.getSiteId() == null) {
			return GRADING_ERROR.COURSE_NOT_SPECIFIED;
		} else if (gradeEscrow.getExternalDeviceId() == null) {
			return GRADING_ERROR.DEVICE_ID_NOT_SPECIFIED;
		} else if (!isValidDeviceId(gradeEscrow.getExternalDeviceId())) {
			return GRADING_ERROR.INVALID_DEVICE_ID;
		} else if (gradeEscrow.getExternalItemId() == null) {
			return GRADING_ERROR.ASSIGNMENT_NOT_SPECIFIED;
		}
		return GRADING_ERROR.NO_ERROR;
	}

	/**
	 * {@inheritDoc}
	 */
	public TtSiteSettings findSiteSettings(String siteId) {
		// Returns the first settings row for the site, or null when none is stored.
		TtSiteSettings result = null;
		List<TtSiteSettings> found = 
			dao.findBySearch(TtSiteSettings.class, new Search("siteId", siteId));
		if (!found.isEmpty()) {
			result = found.get(0);
		}
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	public void saveSiteSettings(TtSiteSettings settings) {
		// Stored as given through the dao, with no permission check.
		dao.save(settings);
	}
	
}
