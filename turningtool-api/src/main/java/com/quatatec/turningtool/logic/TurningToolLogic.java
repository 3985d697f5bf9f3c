package com.quatatec.turningtool.logic;

import com.quatatec.turningtool.exception.CourseException;
import com.quatatec.turningtool.exception.DeviceMappingException;
import com.quatatec.turningtool.exception.GradeException;
import com.quatatec.turningtool.model.CourseParticipant;
import com.quatatec.turningtool.model.CourseSiteView;
import com.quatatec.turningtool.model.DeviceIdMapping;
import com.quatatec.turningtool.model.FunctionalCapability;
import com.quatatec.turningtool.model.GradeEscrow;
import com.quatatec.turningtool.model.GradebookItemView;
import com.quatatec.turningtool.model.TtSiteSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * An interface to <code>TurningToolLogic</code> that holds the business
 * logic of the Turning Tool: device ID mappings, rosters, grade escrow and
 * the gradebook.
 */
public interface TurningToolLogic {

	/**
	 * The device ID formats an installation can accept.
	 */
	enum DEVICE_ID_FORMAT {
		/**
		 * String.matches must match the whole ID, so each pattern is one character class repeated.
		 * "1A2B3C" passes HEX, while "1A2B3G" fails HEX but passes ALPHANUMERIC. Both classes are
		 * ASCII only, and every HEX ID is also a valid ALPHANUMERIC ID.
		 */
		HEX("[0-9a-fA-F]+"), ALPHANUMERIC("[0-9a-zA-Z]+");

		/**
		 * Kept as source text, so String.matches compiles it again on every validation call.
		 */
		private final String pattern;

		DEVICE_ID_FORMAT(String pattern) {
			this.pattern = pattern;
		}

		/**
		 * @param format the configured format name, e.g. "hex" or "alphanumeric".
		 * @return the matching format; HEX when the name is empty or unknown.
		 */
		public static DEVICE_ID_FORMAT getFormatFromString(String format) {
			// Compares against the constant's name, not its pattern, and ignores case, so "hex",
			// "Hex" and "HEX" all give HEX. equalsIgnoreCase(null) is false, so a null name falls
			// through the loop.
			for (DEVICE_ID_FORMAT value : values()) {
				if (value.name().equalsIgnoreCase(format)) {
					return value;
				}
			}
			// An empty, null or misspelt name gives HEX with no error raised; HEX is the narrower
			// of the two character sets.
			return HEX;
		}

		/**
		 * @param deviceId the device ID to check.
		 * @return true if it has the length of a ResponseCard (6) or ResponseWare (8)
		 * device ID and only characters of this format.
		 */
		public boolean validateDeviceIdFormat(String deviceId) {
			// The null test comes first so length() cannot throw. Only lengths 6 and 8 pass:
			// "ABC1234" fails on its 7 characters even though each one is valid. The empty string
			// fails the length test before the regex runs.
			return deviceId != null
					&& (deviceId.length() == 6 || deviceId.length() == 8)
					&& deviceId.matches(pattern);
		}
	}

	/**
	 * Outcomes of the checks made before a device ID mapping is written.
	 */
	enum MAPPING_ERROR {
		/**
		 * isError counts every constant but NO_ERROR as a failure, so a new constant is an error
		 * unless isError is changed too.
		 */
		NO_ERROR, INVALID_DEVICE_ID, USER_NOT_SPECIFIED, COURSE_NOT_SPECIFIED, INVALID_COURSE,
		COURSE_MAPPING_EXISTS, ALL_COURSES_MAPPING_EXISTS, NO_PERMISSIONS;

		/**
		 * @return true for every outcome but NO_ERROR.
		 */
		public boolean isError() {
			// Identity comparison is enough because each enum constant has exactly one instance.
			return this != NO_ERROR;
		}
	}

	/**
	 * Outcomes of the checks made before a grade is written.
	 */
	enum GRADING_ERROR {
		/**
		 * As with MAPPING_ERROR, isError counts every constant but NO_ERROR as a failure. Each
		 * message is fixed per constant and shared by every caller.
		 */
		NO_ERROR("No error"),
		/**
		 * NO_PERMISSIONS concerns grading rights in the course, and NO_SAKAI_PERMISSIONS the Sakai
		 * gradebook permission; only their messages tell them apart.
		 */
		NO_PERMISSIONS("No permission to grade in this course"),
		NO_SAKAI_PERMISSIONS("No Sakai gradebook permission"),
		GRADE_EXISTS("Grade already exists"),
		GRADE_NOT_EXISTS("Grade does not exist"),
		INVALID_DEVICE_ID("Invalid device ID"),
		INVALID_COURSE("Invalid course"),
		COURSE_NOT_SPECIFIED("Course not specified"),
		DEVICE_ID_NOT_SPECIFIED("Device ID not specified"),
		ASSIGNMENT_NOT_SPECIFIED("Assignment not specified");

		private final String errorMsg;

		GRADING_ERROR(String errorMsg) {
			this.errorMsg = errorMsg;
		}

		/**
		 * @return true for every outcome but NO_ERROR.
		 */
		public boolean isError() {
			return this != NO_ERROR;
		}

		/**
		 * @return a short text describing the outcome.
		 */
		public String getErrorMsg() {
			return errorMsg;
		}
	}

	/**
	 * @return the device ID format configured for this installation.
	 */
	DEVICE_ID_FORMAT getDeviceIdFormat();

	/**
	 * @return the URL of the ResponseWare service.
	 */
	String getResponseWareUrl();

	/**
	 * @return the CAS login URL, or null when CAS is not configured.
	 */
	String getCasLoginUrl();

	/**
	 * @return the CAS logout URL.
	 */
	String getCasLogoutUrl();

	/**
	 * Authenticates a user against CAS or Shibboleth, whichever is configured.
	 *
	 * @param username the user's name.
	 * @param password the user's password.
	 * @return true if the user signed in.
	 */
	boolean authenticateUser(String username, String password);

	/**
	 * @param username the user's name.
	 * @param password the user's password.
	 * @param serviceUrl the service the ticket is for.
	 * @param casBaseUrl the CAS server's base URL.
	 * @return true if the CAS server signed the user in.
	 */
	boolean authenticateCASUser(String username, String password, String serviceUrl, String casBaseUrl);

	/**
	 * @param username the user's name.
	 * @param password the user's password.
	 * @param serviceUrl the Shibboleth protected service.
	 * @return true if the identity provider signed the user in.
	 */
	boolean authenticateShibbolethUser(String username, String password, String serviceUrl);

	/**
	 * @param casticket a CAS service ticket.
	 * @return the URL that validates the ticket.
	 */
	String getCasValidationUrl(String casticket);

	/**
	 * @param casticket a CAS service ticket.
	 * @return the user the CAS server issued the ticket for, or null.
	 */
	String getUserForCASTicket(String casticket);

	/**
	 * @return the URL that answers the current user's ID.
	 */
	String getAuthUserIDUrl();

	/**
	 * @return true if instructors may purge the device IDs of their courses.
	 */
	boolean isInstructorPurgeEnabled();

	/**
	 * @return true if percentage grades are posted as earned points.
	 */
	boolean isGradePercentageAsEarned();

	/**
	 * @return true if instructors may modify all-courses mappings.
	 */
	boolean isInstructorModifyAllCourseMappingsPermitted();

	/**
	 * @param deviceId the device ID to check.
	 * @return true if the device ID matches the configured format.
	 */
	boolean isValidDeviceId(String deviceId);

	/**
	 * @return the number of device ID mappings stored.
	 */
	int countAllMappings();

	/**
	 * Checks whether the mapping may be written.
	 *
	 * @param mapping the mapping to write.
	 * @param siteId the current site.
	 * @param userId the user who writes it.
	 * @return NO_ERROR, or the reason it may not be written.
	 */
	MAPPING_ERROR checkCanWriteMapping(DeviceIdMapping mapping, String siteId, String userId);

	/**
	 * @param currentMapping the mapping about to be written.
	 * @param locationId the current site.
	 * @param userId the user who writes it.
	 * @return the mappings of other users that already hold the device ID.
	 */
	ArrayList<DeviceIdMapping> deviceIdAlreadyInUse(DeviceIdMapping currentMapping, String locationId, String userId);

	/**
	 * Saves the mapping and moves escrowed grades of its device to the gradebook.
	 *
	 * @param mapping the mapping to save.
	 * @throws DeviceMappingException when the mapping may not be written.
	 */
	void saveMapping(DeviceIdMapping mapping) throws DeviceMappingException;

	/**
	 * @param userId the user.
	 * @param siteId the site.
	 * @return the user's mapping that applies in the site.
	 * @throws DeviceMappingException on a lookup error.
	 */
	DeviceIdMapping findBestMatchByUserIdAndSiteId(String userId, String siteId) throws DeviceMappingException;

	/**
	 * @param userId the user.
	 * @param siteId the site.
	 * @return true if the user has an all-courses mapping.
	 */
	boolean isAllMappingsCreatedForCourse(String userId, String siteId);

	/**
	 * @param id the mapping's ID.
	 * @return the mapping, or null.
	 */
	DeviceIdMapping findMappingById(Long id);

	/**
	 * @param deviceId the device ID.
	 * @param siteId the site.
	 * @return the mapping of the device that applies in the site.
	 * @throws DeviceMappingException on a lookup error.
	 */
	DeviceIdMapping findBestMatchByDeviceIdAndSiteId(String deviceId, String siteId) throws DeviceMappingException;

	/**
	 * Deletes every device ID mapping.
	 *
	 * @return the number of mappings deleted.
	 * @throws DeviceMappingException when the current user may not purge.
	 */
	int purgeDeviceIdMappings() throws DeviceMappingException;

	/**
	 * Deletes the device ID mappings of a course.
	 *
	 * @param siteId the course site.
	 * @return the number of mappings deleted.
	 * @throws DeviceMappingException when the current user may not purge.
	 */
	int purgeDeviceIdMappingsForCourse(String siteId) throws DeviceMappingException;

	/**
	 * @param siteId the course site.
	 * @return the students of the site with all their devices.
	 * @throws CourseException when the current user may not see the roster.
	 */
	List<CourseParticipant> getTurningPointRosterForAllDevice(String siteId) throws CourseException;

	/**
	 * @param siteId the course site.
	 * @return the students of the site with the device that applies in it.
	 * @throws CourseException when the current user may not see the roster.
	 */
	List<CourseParticipant> getTurningPointRoster(String siteId) throws CourseException;

	/**
	 * @param siteId the course site.
	 * @return the students of the site with their ResponseCard and ResponseWare devices.
	 * @throws CourseException when the current user may not see the roster.
	 */
	List<CourseParticipant> getTurningPointDeviceRoster(String siteId) throws CourseException;

	/**
	 * @param siteId the course site.
	 * @return the students of the site without a device ID.
	 * @throws CourseException when the current user may not see the roster.
	 */
	List<CourseParticipant> getUnregisteredParticipants(String siteId) throws CourseException;

	/**
	 * @return the capabilities of this service provider.
	 */
	List<FunctionalCapability> getFunctionalCapabilities();

	/**
	 * @return the integrated courses the current user teaches.
	 * @throws CourseException on a lookup error.
	 */
	List<CourseSiteView> getCurrentUserIntegratedCoursesTaught() throws CourseException;

	/**
	 * @param assignmentTitle the column's title.
	 * @param points the points possible.
	 * @throws GradeException when the column cannot be made.
	 */
	void createGradebookItem(String assignmentTitle, double points) throws GradeException;

	/**
	 * @param assignmentTitle the column's title.
	 * @param points the points possible.
	 * @param checkAlreadyExists fail if the column exists already.
	 * @throws GradeException when the column cannot be made.
	 */
	void createGradebookItem(String assignmentTitle, double points, boolean checkAlreadyExists) throws GradeException;

	/**
	 * @return the gradebook columns this integration made in the current site.
	 * @throws GradeException on a gradebook error.
	 */
	List<GradebookItemView> getGradebookItems() throws GradeException;

	/**
	 * @param gradeEscrows new grades to escrow and post.
	 * @throws GradeException when a grade may not be written.
	 */
	void saveGradeEscrows(List<GradeEscrow> gradeEscrows) throws GradeException;

	/**
	 * @param gradeEscrow points to add to an existing grade.
	 * @throws GradeException when the grade may not be written.
	 */
	void addToExistingGradeEscrow(GradeEscrow gradeEscrow) throws GradeException;

	/**
	 * @param gradeEscrows grades that replace existing ones.
	 * @throws GradeException when a grade may not be written.
	 */
	void overrideExistingGradeEscrows(List<GradeEscrow> gradeEscrows) throws GradeException;

	/**
	 * @param gradeEscrow a grade that replaces an existing one.
	 * @throws GradeException when the grade may not be written.
	 */
	void overrideExistingGradeEscrow(GradeEscrow gradeEscrow) throws GradeException;

	/**
	 * Posts a grade for a device in the current site.
	 *
	 * @param itemTitle the gradebook column.
	 * @param deviceId the device ID.
	 * @param pointsEarned the points earned.
	 * @param pointsPossible the points possible.
	 * @param override replace an existing grade.
	 * @param add add to an existing grade.
	 * @throws GradeException when the grade may not be written.
	 */
	void postGrade(String itemTitle, String deviceId, double pointsEarned, double pointsPossible, boolean override, boolean add) throws GradeException;

	/**
	 * Posts a grade for a device in the current site on behalf of a user.
	 *
	 * @param itemTitle the gradebook column.
	 * @param deviceId the device ID.
	 * @param pointsEarned the points earned.
	 * @param pointsPossible the points possible.
	 * @param override replace an existing grade.
	 * @param add add to an existing grade.
	 * @param userId the user the grade is posted for.
	 * @throws GradeException when the grade may not be written.
	 */
	void postGrade(String itemTitle, String deviceId, double pointsEarned, double pointsPossible, boolean override, boolean add, String userId) throws GradeException;

	/**
	 * @param userId the student.
	 * @param itemTitle the gradebook column.
	 * @param pointsEarned the points earned.
	 * @param pointsPossible the points possible.
	 * @param override replace an existing grade.
	 * @param updatePointsPossible update the column's points possible.
	 * @throws GradeException when the grade may not be written.
	 */
	void exportIndividualGrade(String userId, String itemTitle, double pointsEarned, double pointsPossible, boolean override, boolean updatePointsPossible) throws GradeException;

	/**
	 * @param userScores scores by user.
	 * @param itemTitle the gradebook column.
	 * @param pointsPossible the points possible.
	 * @param override replace existing grades.
	 * @param updatePointsPossible update the column's points possible.
	 * @throws GradeException when the grades may not be written.
	 */
	void updateUserScores(Map<String, String> userScores, String itemTitle, double pointsPossible, boolean override, boolean updatePointsPossible) throws GradeException;

	/**
	 * @param userScores scores by Sakai user.
	 * @param itemTitle the gradebook column.
	 * @param pointsPossible the points possible.
	 * @param override replace existing grades.
	 * @param updatePointsPossible update the column's points possible.
	 * @throws GradeException when the grades may not be written.
	 */
	void updateSakaiUserScores(Map<String, String> userScores, String itemTitle, double pointsPossible, boolean override, boolean updatePointsPossible) throws GradeException;

	/**
	 * @param itemTitle the gradebook column.
	 * @param deviceId the device ID.
	 * @param pointsEarned the points earned.
	 * @param pointsPossible the points possible.
	 * @param override replace an existing grade.
	 * @param updatePointsPossible update the column's points possible.
	 * @throws GradeException when the grade may not be written.
	 */
	void postIndividualGrade(String itemTitle, String deviceId, double pointsEarned, double pointsPossible, boolean override, boolean updatePointsPossible) throws GradeException;

	/**
	 * @param gradeEscrow the grade to write.
	 * @param siteId the site.
	 * @param userId the user who writes it.
	 * @return NO_ERROR, or the reason it may not be written.
	 */
	GRADING_ERROR checkCanWriteEscrow(GradeEscrow gradeEscrow, String siteId, String userId);

	/**
	 * @param gradeEscrow the grade to export.
	 * @param siteId the site.
	 * @param userId the user who exports it.
	 * @return NO_ERROR, or the reason it may not be exported.
	 */
	GRADING_ERROR checkCanExportIndividualGrade(GradeEscrow gradeEscrow, String siteId, String userId);

	/**
	 * @param siteId the site.
	 * @param userId the user who writes the scores.
	 * @return NO_ERROR, or the reason they may not be written.
	 */
	GRADING_ERROR checkCanUpdateUserScores(String siteId, String userId);

	/**
	 * @param gradeEscrow the grade to write.
	 * @param siteId the site.
	 * @param userId the user who writes it.
	 * @param override whether an existing grade is replaced.
	 * @return NO_ERROR, or the reason it may not be written.
	 */
	GRADING_ERROR checkCanWriteEscrow(GradeEscrow gradeEscrow, String siteId, String userId, boolean override);

	/**
	 * @param siteId the site.
	 * @return the site's settings, or null.
	 */
	TtSiteSettings findSiteSettings(String siteId);

	/**
	 * @param settings the settings to save.
	 */
	void saveSiteSettings(TtSiteSettings settings);
}
