package com.quatatec.turningtool.logic;

import com.quatatec.turningtool.exception.AuthenticationException;
import com.quatatec.turningtool.exception.GradeException;
import com.quatatec.turningtool.exception.MailSendingException;
import com.quatatec.turningtool.exception.SetPermissionsException;
import com.quatatec.turningtool.exception.SiteConnectException;
import com.quatatec.turningtool.model.CourseParticipant;
import com.quatatec.turningtool.model.CourseSiteView;
import com.quatatec.turningtool.model.GradebookItemView;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.quartz.JobDetail;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.sakaiproject.api.app.scheduler.JobBeanWrapper;
import org.sakaiproject.authz.api.Role;
import org.sakaiproject.user.api.User;
import org.sakaiproject.user.api.UserNotDefinedException;

/**
 * An interface to <code>ExternalLogic</code> that gives the Turning Tool
 * access to the services of the hosting Sakai server.
 */
public interface ExternalLogic {

	/**
	 * <code>ExternalLogic</code> reference id.
	 */
	String TOOL_ID = "sakai.turningtool";

	/**
	 * <code>ExternalLogic</code> current placement.
	 */
	String CURRENT_PLACEMENT = "sakai:ToolComponent:current.placement";

	/**
	 * <code>ExternalLogic</code> location value not available.
	 */
	String NO_LOCATION = "noLocationAvailable";

	/**
	 * <code>ExternalLogic</code> site id.
	 */
	String NO_SITE_ID = "noSiteID";

	/**
	 * <code>ExternalLogic</code> default tool home.
	 */
	String DEFAULT_TOOL_HOME = "turningtool-tool";

	/**
	 * <code>ExternalLogic</code> external server description text.
	 */
	String EXTERNAL_SERVICE_DESCRIPTION = "TurningTechnologies Sakai Integration";
	/**
	 * Previous description text.
	 */
	String EXTERNAL_SERVICE_DESCRIPTION_OLD = "TurningPoint Sakai Integration";

	/**
	 * <code>ExternalLogic</code> server configuration parameters.
	 */
	String CONFIG_PARAM_DEVICE_ID_FORMAT = "turningtool.deviceIdFormat";
	/**
	 * Key for the ResponseWare service URL, read through the config getters below.
	 */
	String CONFIG_RESPONSE_WARE_URL = "turningtool.responseWareURL";
	/**
	 * Boolean key for whether instructor device ID purging is enabled.
	 */
	String CONFIG_ENABLE_INST_DID_PURGE = "turningtool.enableInstructorDIDPurge";
	/**
	 * Boolean key for whether percentage grades are posted as earned values.
	 */
	String CONFIG_PCT_GRADES_AS_EARNED = "turningtool.gradePercentAsEarned";

	/**
	 * <code>ExternalLogic</code> server configuration parameter for instructor modification of all courses.
	 */
	String CONFIG_INST_MOD_ALL_COURSES = "turningtool.instructorModAllCourses";

	/**
	 * <code>ExternalLogic</code> server configuration parameters for CAS support.
	 */
	String CONFIG_CAS_LOGIN_URL = "turningtool.casLoginUrl";
	/**
	 * The CAS keys work together. Login, validation, service, logout and base URL must all point
	 * at the same CAS server.
	 */
	String CONFIG_CAS_VALIDATION_URL = "turningtool.casValidationUrl";
	String CONFIG_CAS_SERVICE_SPEC = "turningtool.casServiceSpecification";
	String CONFIG_CAS_LOGOUT_URL = "turningtool.casLogoutUrl";
	String CONFIG_CAS_BASE_URL = "turningtool.casBaseUrl";

	/**
	 * <code>ExternalLogic</code> server configuration parameter for Shibboleth support.
	 */
	String CONFIG_SHIBBOLETH_ENABLED = "turningtool.shibbolethEnabled";

	/**
	 * <code>ExternalLogic</code> URL parameter values for CAS support.
	 */
	String URL_PARAM_CAS_TICKET = "casticket";
	/**
	 * These names are request parameter keys. Changing one breaks clients that already send the
	 * old name.
	 */
	String URL_PARAM_CAS_SERVICE = "cassvc";
	String URL_PARAM_CAS_URL = "casurl";

	/**
	 * <code>ExternalLogic</code> sakai site ability strings.
	 */
	String DEVICE_ID_VIEW_ALL = "turningtool.deviceid.view.all";
	/**
	 * Ability names registered with Sakai. Renaming one leaves existing role grants pointing at
	 * the old name.
	 */
	String DEVICE_ID_WRITE_ANY = "turningtool.deviceid.write.any";
	String COURSE_VIEW_ALL = "turningtool.course.view.all";
	String ROSTER_VIEW_ALL = "turningtool.roster.view.all";

	/**
	 * <code>ExternalLogic</code> sakai site ability strings for grade escrow.
	 */
	String GRADE_ESCROW_VIEW_ALL = "turningtool.grade.view.all";
	/**
	 * Grade escrow ability names. As with the others, a rename orphans existing grants.
	 */
	String GRADE_ESCROW_WRITE_ANY = "turningtool.grade.write.any";

	/**
	 * <code>ExternalLogic</code> sakai gradebook string to grade all.
	 */
	String SAKAI_GRADEBOOK_GRADE_ALL = "gradebook.gradeAll";

	/**
	 * <code>ExternalLogic</code> Instructor role name string.
	 */
	String ROLE_INSTRUCTOR = "Instructor";

	/**
	 * <code>ExternalLogic</code> TA name string.
	 */
	String ROLE_TA = "Teaching Assistant";

	/**
	 * <code>ExternalLogic</code> Student users role name string.
	 */
	String ROLE_STUDENT = "Student";

	/**
	 * @return the name of the server.
	 */
	String getServerName();

	/**
	 * @return the user id {EID} of the current user.
	 */
	String getCurrentUserId();

	/**
	 * @param userId id {EID} for the user whose name is desired.
	 * @return display name for the user.
	 */
	String getUserDisplayName(String userId);

	/**
	 * @param userId id for the user whose email address is desired.
	 * @return email address of the user.
	 */
	String getUserEmailAddress(String userId);

	/**
	 * @param userId EID of the user.
	 * @return name associated with user.
	 */
	String getUserName(String userId);

	/**
	 * @return the ID of the current location.
	 */
	String getCurrentLocationId();

	/**
	 * @return the base URL of the tool.
	 */
	String getToolBaseURL();

	/**
	 * @param locationId id of the location whose title is desired.
	 * @return the title for location specified by id.
	 */
	String getLocationTitle(String locationId);

	/**
	 * @param userId EID of user with potential administrator permissions
	 * @return true if the user has administrative permissions.
	 */
	 boolean isUserAdmin(String userId);

	/**
	 * Check if user has a particular permission at the location.
	 *
	 * @param userId id of the user whose permission is to be checked.
	 * @param permission name for the permission to be checked.
	 * @param locationId id of the location at which the permission will be checked.
	 * @return boolean true if the user has the permission else false.
	 */
	boolean isUserAllowedInLocation(String userId, String permission, String locationId);

	/**
	 * Check if user has writer to gradebook permission
	 *
	 * @param userId id of the user whose permission is to be checked.
	 * @param siteId of the location at which the permission will be checked.
	 * @return boolean true if the user has the permission else false.
	 */
	boolean isUserAllowedToWriteToSakaiGradebook(String userId, String siteId);

	/**
	 * @return true if the user has received an Instructor role in the
	 * current location.
	 */
	boolean isCurrentUserInstructor();

	/**
	 * @param userId EID of the user whose privileges are to be checked.
	 * @param siteId id of the site to check.
	 * @return true if the current user has instructor privileges at the location.
	 */
	boolean isCurrentUserHasInstructorPrivileges(String userId, String siteId);

	/**
	 * Checks if the user is a Student in the site.
	 *
	 * @param userId id of the user to check.
	 * @return true if the user is a Student.
     */
	boolean isStudentUser(String userId);

	/**
	 * Is the specified user a Student in the specified Site.
	 */
	boolean isStudentUser(String userId, String siteId);


	/**
	 * Determines if the current user has instructor privileges in the current site.
	 *
	 * @return boolean true if the user has privileges.
	 */
	boolean isCurrentUserHasInstructorPrivileges();

	/**
	 * Determines if the user is neither an instructor nor an administrator.
	 *
	 * @param userId of user to check.
	 * @return true if user is neither an administrator nor has instructor privileges.
	 */
	boolean isNonInstructorNorAdminUser(String userId);

	/**
	 * @return true if the user has admin privileges at the location.
	 */
	boolean isCurrentUserHasAdminPrivileges();

	/**
	 * @return true if current user can purge devices.
	 */
	boolean isCurrentUserAbleToPurgeDevices();

	/**
	 * @return true if current user can post grades to Turning Tool.
	 */
	boolean isCurrentUserAbleToPostGrades();

	/**
	 * @return true if current user can modify permissions.
	 */
	boolean isCurrentUserAbleToModifyPermissions();

	/**
	 * Sets/unsets all possible rights in a site for TA.
	 *
	 * @param roleId id of the role.
	 * @param allAccess is set to true for all permissions and rights
	 * and set to false for only using Turning Tool with no Sakai gradebook access.
	 * @throws com.quatatec.turningtool.exception.SetPermissionsException on error.
	 */
	void setAllAccessForTARole(String roleId, boolean allAccess) throws SetPermissionsException;

	/**
	 * Checks if TA role has all access.
	 *
	 * @param roleId id of the role.
	 * @return true if the TA role has all access.
     */
	boolean isTARoleHasAllAccess(String roleId);

	/**
	 * Return the specified server configuration parameter value.
	 *
	 * @param name key of parameter value to return.
	 * @param defaultValue boolean value to be assigned by default.
	 * @return parameter value assigned to the key.
	 */
	boolean getBooleanServerConfigParam(String name, boolean defaultValue);

	/**
	 * Return the specified server configuration parameter String value.
	 *
	 * @param name key of parameter value to return.
	 * @param defaultValue String value to be assigned by default.
	 * @return parameter value assigned to the key.
	 */
	String getStringServerConfigParam(String name, String defaultValue);

	/**
	 * Return the specified server configuration parameter String value; does not
	 * return a default value if the parameter is not set.
	 *
	 * @param name key of parameter value to return.
	 * @return parameter value assigned to the key.
	 */
	String getConfigParam(String name);

	/**
	 * Return the specified registered configuration parameter.
	 *
	 * @param parameter key of parameter value.
	 * @return parameter value.
	 */
	String getRegisteredConfigParam(String parameter);

	/**
	 * Return the list of <code>CourseParticipant</code>s for the specified
	 * site.
	 *
	 * @param siteId id of the site whose roster is desired.
	 * @return list of Course Participants.
	 */
	Collection<CourseParticipant> getParticipantList(String siteId);

	/**
	 * Reports whether the current gradebook grades by percentage rather than by points.
	 */
	boolean isPercentageGradebook();

	/**
	 * Checks whether a gradebook column with this title exists. Throws GradeException if the
	 * gradebook cannot be read.
	 */
	boolean isGradebookColumnDefined(String assignmentTitle) throws GradeException;

	/**
	 * Adds a gradebook column with the given title and point value. Throws GradeException on
	 * failure.
	 */
	void addGradebookColumn(String assignmentTitle, double points) throws GradeException;

	/**
	 * Add a Sakai gradebook item column.
	 *
	 * @param assignmentTitle is the title of the new column.
	 * @param points point value of this column.
	 * @throws com.quatatec.turningtool.exception.GradeException on error.
	 */
	void addSakaiGradebookColumn(String assignmentTitle, double points) throws GradeException;

	/**
	 * Delete a gradebook column.
	 *
	 * @param assignmentTitle title of gradebook column to be deleted.
	 * @throws GradeException on error.
	 */
	void deleteGradebookColumn(String assignmentTitle) throws GradeException;

	/**
	 * @param columnId Sakai gradebook column id to delete a Sakai gradebook column.
	 * @throws GradeException on error.
	 */
	void deleteSakaiGradebookColumn(Long columnId) throws GradeException;

	/**
	 * Update an existing gradebook column with a new point value.
	 *
	 * @param assignmentTitle title of gradebook column to be modified.
	 * @param points gradebook column new point value.
	 * @throws GradeException error in grades retrieval.
	 */
	void updateGradebookColumn(String assignmentTitle, double points) throws GradeException;

	/**
	 * Update an existing Sakai gradebook column with a new point value.
	 *
	 * @param assignmentTitle title of gradebook column to be modified.
	 * @param points gradebook column new point value.
	 * @throws GradeException error in grades retrieval.
	 */
	void updateSakaiGradebookColumn(String assignmentTitle, double points) throws GradeException;

	/**
	 * Sets one user's score in the titled column. The points possible and whether percentage
	 * gradebooks take the points as earned are passed along with the score.
	 */
	void setGradebookColumnScore(String assignmentTitle, String studentUid, double points, double maxPoints, boolean percentageAsEarned) throws GradeException;

	/**
	 * Authenticates the user.
	 *
	 * @param userEid EID of the user.
	 * @param password for the user.
	 * @param requestIP is the remote address of the request.
	 * @param source is the source of the session.
	 * @throws com.quatatec.turningtool.exception.AuthenticationException on authentication error.
	 * @return session id after authentication.
     */
	String doUserLogin(String userEid, String password, String requestIP, String source) throws AuthenticationException;

	/**
	 * Ends the user's session.
	 *
	 * @param sessionId id of the session.
	 * @return result of logout.
	 * @throws com.quatatec.turningtool.exception.AuthenticationException on authentication error.
	 * @throws InterruptedException on interrupt.
     */
	boolean doUserLogout(String sessionId) throws AuthenticationException, InterruptedException;

	/**
	 * Create a connection between the user's Sakai tool request and the site.
	 *
	 * @param request the tool request.
	 * @param response the tool response.
	 * @param siteId id of the site.
	 * @throws com.quatatec.turningtool.exception.SiteConnectException if errors in site connection.
	 */
	void connectToSite(HttpServletRequest request, HttpServletResponse response, String siteId) throws SiteConnectException;

	/**
	 * @param siteId id of the site.
	 * @return true if the site is an admin user site.
	 */
	boolean isAdminUserSite(String siteId);

	/**
	 * @return a list of the tool-enabled sites that the current user can update.
	 */
	List<CourseSiteView> getUpdateableToolEnabledSites();

	/**
	 * Return the gradebook items.
	 *
	 * @throws com.quatatec.turningtool.exception.GradeException on error.
	 * @return list of gradebook items.
	 */
	List<GradebookItemView> getGradebookItems() throws GradeException;

	/**
	 * Lists the <code>roles</code> that can be assigned TA functions.
	 *
	 * @return list of TA-enabled roles.
	 */
	List<Role> getTAEnabledRoles();

	/**
	 * Schedules the specified job using the given trigger.
	 *
	 * @param jobName is the given job name.
	 * @param trigger provides event-driven job scheduling.
	 * @return the time this job was scheduled.
	 * @throws SchedulerException if an error occurs in scheduling.
	 */
	Date scheduleJob(String jobName, Trigger trigger) throws SchedulerException;

	/**
	 * Unschedules the specified job to run.
	 *
	 * @param jobName is the given job name.
	 * @return true if the job was found and unscheduled.
	 * @throws SchedulerException if an error occurs in unscheduling.
	 */
	boolean unscheduleJob(String jobName) throws SchedulerException;

	/**
	 * Gets the specified job bean wrapper.
	 * A JobBeanWrapper is a record that store the information
	 * of a Quartz job in Sakai.
	 *
	 * @param jobName is the given job name.
	 * @return JobBeanWrapper.
	 */
	JobBeanWrapper getJobBeanWrapper(String jobName);

	/**
	 * Gets the specified JobDetail for a given job name.
	 *
	 * @param jobName is the given job name.
	 * @return JobDetail for the job name.
	 * @throws SchedulerException if an error occurs during retrieval.
	 */
	JobDetail getJobDetail(String jobName) throws SchedulerException;

	/**
	 * Adds a new job to the scheduler.
	 *
	 * @param jobDetail is a structure needed by Quartz to store job related info.
	 * @throws SchedulerException if an error occurs in adding a job.
	 */
	void addJobDetail(JobDetail jobDetail) throws SchedulerException;

	/**
	 * Sends an email without exposing TO addresses to all recipients.
	 *
	 * @param fromAddress sender address.
	 * @param fromPersonal sender name.
	 * @param toAddresses recipient addresses.
	 * @param subject mail subject.
	 * @param content mail body.
	 * @throws com.quatatec.turningtool.exception.MailSendingException if there are errors in mail transit.
	 */
	void sendUndisclosedRecipientsMail(String fromAddress, String fromPersonal, List<String> toAddresses,
			String subject, String content) throws MailSendingException;

	/**
	 * Get a user's ID (i.e. UUID) to work with Sakai Gradebook by their Eid user login ID.
	 *
	 * @param siteId id of the site that you are checking the user for.
	 * @param userEid login id of the user
	 * @return the SakaiId UUID of the user
	 */
	String getUserIdByUserEid(String siteId, String userEid);

	/**
	 * Update Turning Tool Gradebook Postings that are not in the Sakai gradebook yet.
	 *
	 * @param assignmentTitle title of the gradebook item.
	 * @param userScores scores keyed by user id.
	 * @param maxPoints points possible.
	 * @param override whether existing scores may be overridden.
	 * @throws com.quatatec.turningtool.exception.GradeException on grade error.
	 */
	void updateGradebookColumnScore(String assignmentTitle, Map<String, String> userScores,
			double maxPoints, boolean override) throws GradeException;

	/**
	 * Update user scores in a Sakai gradebook item.
	 *
	 * @param assignmentTitle title of the gradebook item.
	 * @param userScores scores keyed by user id.
	 * @param maxPoints points possible.
	 * @param override whether existing scores may be overridden.
	 * @throws com.quatatec.turningtool.exception.GradeException on grade error.
	 */
	void updateSakaiGradebookUserScore(String assignmentTitle, Map<String, String> userScores,
			double maxPoints, boolean override) throws GradeException;

	/**
	 * Get a user by their Eid login ID.
	 *
	 * @param userId login id of the user
	 * @return user
	 * @throws org.sakaiproject.user.api.UserNotDefinedException if the user is not defined.
	 */
	User getUserByEid(String userId) throws UserNotDefinedException;

	/**
	 * @return the Sakai portal url
	 */
	String getPortalUrl();

	/**
	 * Gets a session ID for the given user.
	 *
	 * @param userEid EID of the user.
	 * @param requestIP is the remote address of the request.
	 * @param source is the source of the session.
	 * @return user session ID.
	 * @throws com.quatatec.turningtool.exception.AuthenticationException on authentication error.
	 * @throws org.sakaiproject.user.api.UserNotDefinedException if the user is not defined.
	 */
	String getSessionId(String userEid, String requestIP, String source) throws AuthenticationException, UserNotDefinedException;

	/**
	 * Get the portal page URL for the active site.
	 * @param siteId id of the site whose url is to be retrieved.
	 * @return the url for the current location.
	 */
	String getPortalPageUrl(String siteId);
}
