package com.quatatec.turningtool.logic;

import com.sun.mail.smtp.SMTPMessage;
import com.quatatec.turningtool.exception.AuthenticationException;
import com.quatatec.turningtool.exception.BadUserIdException;
import com.quatatec.turningtool.exception.GradeException;
import com.quatatec.turningtool.exception.GradebookDoesNotExistException;
import com.quatatec.turningtool.exception.GradebookItemAlreadyExistsException;
import com.quatatec.turningtool.exception.GradebookItemDoesNotExistException;
import com.quatatec.turningtool.exception.MailSendingException;
import com.quatatec.turningtool.exception.SakaiGradebookRightsException;
import com.quatatec.turningtool.exception.SetPermissionsException;
import com.quatatec.turningtool.exception.SiteConnectException;
import com.quatatec.turningtool.exception.SiteNotFoundException;
import com.quatatec.turningtool.model.CourseParticipant;
import com.quatatec.turningtool.model.CourseSiteView;
import com.quatatec.turningtool.model.GradebookItemView;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.SendFailedException;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerKey;
import org.sakaiproject.api.app.scheduler.JobBeanWrapper;
import org.sakaiproject.api.app.scheduler.SchedulerManager;
import org.sakaiproject.authz.api.AuthzGroup;
import org.sakaiproject.authz.api.AuthzGroupService;
import org.sakaiproject.authz.api.AuthzPermissionException;
import org.sakaiproject.authz.api.FunctionManager;
import org.sakaiproject.authz.api.GroupNotDefinedException;
import org.sakaiproject.authz.api.GroupProvider;
import org.sakaiproject.authz.api.Member;
import org.sakaiproject.authz.api.Role;
import org.sakaiproject.authz.api.SecurityService;
import org.sakaiproject.component.cover.ServerConfigurationService;
import org.sakaiproject.coursemanagement.api.CourseManagementService;
import org.sakaiproject.coursemanagement.api.CourseOffering;
import org.sakaiproject.coursemanagement.api.CourseSet;
import org.sakaiproject.coursemanagement.api.Enrollment;
import org.sakaiproject.coursemanagement.api.EnrollmentSet;
import org.sakaiproject.coursemanagement.api.Membership;
import org.sakaiproject.coursemanagement.api.Section;
import org.sakaiproject.coursemanagement.api.exception.IdNotFoundException;
import org.sakaiproject.event.api.EventTrackingService;
import org.sakaiproject.event.api.UsageSession;
import org.sakaiproject.event.api.UsageSessionService;
import org.sakaiproject.exception.IdUnusedException;
import org.sakaiproject.service.gradebook.shared.AssessmentNotFoundException;
import org.sakaiproject.service.gradebook.shared.Assignment;
import org.sakaiproject.service.gradebook.shared.AssignmentHasIllegalPointsException;
import org.sakaiproject.service.gradebook.shared.ConflictingAssignmentNameException;
import org.sakaiproject.service.gradebook.shared.ConflictingExternalIdException;
import org.sakaiproject.service.gradebook.shared.GradebookExternalAssessmentService;
import org.sakaiproject.service.gradebook.shared.GradebookNotFoundException;
import org.sakaiproject.service.gradebook.shared.GradebookService;
import org.sakaiproject.site.api.Site;
import org.sakaiproject.site.api.SiteService;
import org.sakaiproject.site.api.ToolConfiguration;
import org.sakaiproject.thread_local.cover.ThreadLocalManager;
import org.sakaiproject.tool.api.ActiveTool;
import org.sakaiproject.tool.api.Session;
import org.sakaiproject.tool.api.SessionManager;
import org.sakaiproject.tool.api.ToolException;
import org.sakaiproject.tool.api.ToolManager;
import org.sakaiproject.tool.cover.ActiveToolManager;
import org.sakaiproject.tool.gradebook.Gradebook;
import org.sakaiproject.user.api.User;
import org.sakaiproject.user.api.UserDirectoryService;
import org.sakaiproject.user.api.UserNotDefinedException;

/**
 * This class holds all external dependency methods for the Turning Technologies tool.
 * 
 */
public class ExternalLogicImpl implements ExternalLogic {
    private static Log log = LogFactory.getLog(ExternalLogicImpl.class);

    private CourseManagementService courseManagementService;
    private AuthzGroupService authzGroupService;
    private GroupProvider groupProvider;
    private FunctionManager functionManager;
    private ToolManager toolManager;
    private SecurityService securityService;
    private SessionManager sessionManager;
    private SiteService siteService;
    private UsageSessionService usageSessionService;
    private EventTrackingService eventTrackingService;
    private UserDirectoryService userDirectoryService;
    private GradebookExternalAssessmentService gradebookExternalAssessmentService;
    private GradebookService gradebookService;
    private SchedulerManager schedulerManager;
    /**
     * Methods without a location argument act on this field. It is set through
     * setCurrentLocationId or connectToSite, is not per request, and every later call on this
     * instance uses it until it is set again.
     */
    private String currentLocationId;

    /**
     * Setter for CourseManagementService.
     * 
     * @param courseManagementService
     *            The CourseManagementService
     */
    public void setCourseManagementService(CourseManagementService courseManagementService) {
        this.courseManagementService = courseManagementService;
    }

    /**
     * Setter for AuthzGroupService.
     * 
     * @param authzGroupService
     *            The AuthzGroupService
     */
    public void setAuthzGroupService(AuthzGroupService authzGroupService) {
        this.authzGroupService = authzGroupService;
    }

    /**
     * Setter for GroupProvider.
     * 
     * @param groupProvider
     *            The GroupProvider
     */
    public void setGroupProvider(GroupProvider groupProvider) {
        this.groupProvider = groupProvider;
    }

    /**
     * Setter for FunctionManager.
     * 
     * @param functionManager
     *            The FunctionManager
     */
    public void setFunctionManager(FunctionManager functionManager) {
        this.functionManager = functionManager;
    }

    /**
     * Setter for ToolManager.
     * 
     * @param toolManager
     *            The ToolManager
     */
    public void setToolManager(ToolManager toolManager) {
        this.toolManager = toolManager;
    }

    /**
     * Setter for SecurityService.
     * 
     * @param securityService
     *            The SecurityService
     */
    public void setSecurityService(SecurityService securityService) {
        this.securityService = securityService;
    }

    /**
     * Setter for SessionManager.
     * 
     * @param sessionManager
     *            The SessionManager
     */
    public void setSessionManager(SessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }

    /**
     * Setter for SiteService.
     * 
     * @param siteService
     *            The SiteService
     */
    public void setSiteService(SiteService siteService) {
        this.siteService = siteService;
    }

    /**
     * Setter for UsageSessionService.
     * 
     * @param usageSessionService
     *            The UsageSessionService
     */
    public void setUsageSessionService(UsageSessionService usageSessionService) {
        this.usageSessionService = usageSessionService;
    }

    /**
     * Setter for EventTrackingService.
     * 
     * @param eventTrackingService
     *            The EventTrackingService
     */
    public void setEventTrackingService(EventTrackingService eventTrackingService) {
        this.eventTrackingService = eventTrackingService;
    }

    /**
     * Setter for UserDirectoryService.
     * 
     * @param userDirectoryService
     *            The UserDirectoryService.
     */
    public void setUserDirectoryService(UserDirectoryService userDirectoryService) {
        this.userDirectoryService = userDirectoryService;
    }

    /**
     * Setter for gradebookExternalAssessmentService.
     * 
     * @param gradebookExternalAssessmentService
     *            The GradebookExternalAssessmentService.
     */
    public void setGradebookExternalAssessmentService(
            GradebookExternalAssessmentService gradebookExternalAssessmentService) {
        this.gradebookExternalAssessmentService = gradebookExternalAssessmentService;
    }

    /**
     * Setter for gradebookService.
     * 
     * @param gradebookService
     *            The GradebookService.
     */
    public void setGradebookService(GradebookService gradebookService) {
        this.gradebookService = gradebookService;
    }

    /**
     * Setter for SchedulerManager.
     * 
     * @param schedulerManager
     *            The SchedulerManager
     */
    public void setSchedulerManager(SchedulerManager schedulerManager) {
        this.schedulerManager = schedulerManager;
    }

    /**
     * This method registers the Turning Technologies custom functions.
     */
    public void init() {
        // These exact names are checked by the privilege methods and granted by
        // setAllAccessForTARole. Renaming one here means changing every use below.
        functionManager.registerFunction("turningtool.deviceid.view.all");
        functionManager.registerFunction("turningtool.deviceid.write.any");
        functionManager.registerFunction("turningtool.grade.view.all");
        functionManager.registerFunction("turningtool.grade.write.any");
        functionManager.registerFunction("turningtool.course.view.all");
        functionManager.registerFunction("turningtool.roster.view.all");
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.quatatec.turningtool.logic.ExternalLogic#getServerName()
     */
    @Override
    public String getServerName() {
        return ServerConfigurationService.getServerName();
    }

    /**
     * Setter for set the current LocationId.
     * 
     * @param currentLocationId
     *            The current LocationId.
     */
    public void setCurrentLocationId(String currentLocationId) {
        this.currentLocationId = currentLocationId;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.quatatec.turningtool.logic.ExternalLogic#getCurrentLocationId()
     */
    @Override
    public String getCurrentLocationId() {
        return this.currentLocationId;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.quatatec.turningtool.logic.ExternalLogic#getToolBaseURL()
     */
    @Override
    public String getToolBaseURL() {
        // e.g. server URL "S" and tool home "H" give "S/H/"; a tool with no home gives
        // "S/turningtool-tool/".
        StringBuffer resultBuffer = new StringBuffer(ServerConfigurationService.getServerUrl());
        resultBuffer.append('/');
        String toolHome = toolManager.getTool("sakai.turningtool").getHome();
        if (toolHome != null)
            resultBuffer.append(toolHome);
        else
            resultBuffer.append("turningtool-tool");
        resultBuffer.append('/');

        return resultBuffer.toString();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.quatatec.turningtool.logic.ExternalLogic#getLocationTitle(java.lang.String)
     */
    @Override
    public String getLocationTitle(String locationId) {
        String title = null;
        try {
            Site site = siteService.getSite(locationId);
            title = site.getTitle();
        } catch (IdUnusedException e) {
            log.warn("Cannot get the info about locationId: " + locationId);
            // An unknown site returns this placeholder instead of null or an exception.
            title = "----------";
        }
        return title;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.quatatec.turningtool.logic.ExternalLogic#getCurrentUserId()
     */
    @Override
    public String getCurrentUserId() {
        return sessionManager.getCurrentSessionUserId();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.quatatec.turningtool.logic.ExternalLogic#getUserDisplayName(java.lang.String)
     */
    @Override
    public String getUserDisplayName(String userId) {
        String name = null;
        try {
            name = userDirectoryService.getUser(userId).getDisplayName();
        } catch (UserNotDefinedException e) {
            log.warn("Cannot get user displayname for id: " + userId);
            // An unknown user returns this placeholder instead of null.
            name = "--------";
        }
        return name;
    }

    /**
     * Gets the email address of the given user.
     * 
     * @param userId
     *            user id
     * @return the email address, or null if the user is not defined
     */
    public String getUserEmailAddress(String userId) {
        String email = null;
        try {
            email = userDirectoryService.getUser(userId).getEmail();
        } catch (UserNotDefinedException e) {
            log.warn("Cannot get the email address for id: " + userId);
            // Null for an unknown user; a known user without an address can also yield null or an
            // empty value.
            email = null;
        }
        return email;
    }

    /**
     * Gets the first and last name of the given user.
     * 
     * @param userId
     *            user id
     * @return the user's name, or null if the user is not defined
     */
    public String getUserName(String userId) {
        String name = null;
        try {
            // The directory is queried twice, and the result is first and last name joined by one
            // space.
            name = userDirectoryService.getUser(userId).getFirstName() + " "
                    + userDirectoryService.getUser(userId).getLastName();
        } catch (UserNotDefinedException e) {
            log.warn("Cannot get the User Name for id: " + userId);
            name = null;
        }
        return name;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.quatatec.turningtool.logic.ExternalLogic#isUserAdmin(java.lang.String)
     */
    @Override
    public boolean isUserAdmin(String userId) {
        return securityService.isSuperUser(userId);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.quatatec.turningtool.logic.ExternalLogic#isUserAllowedInLocation(java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public boolean isUserAllowedInLocation(String userId, String permission, String locationId) {
        // The site.upd check below makes any permission pass for users who may update the site, so
        // every check built on this method is granted to them.
        if (securityService.unlock(userId, permission, siteService.siteReference(locationId))) {
            return true;
        }
        // users who may update the site are allowed as well
        if (securityService.unlock(userId, "site.upd", siteService.siteReference(locationId))) {
            return true;
        }
        return false;
    }

    /**
     * This method logs the rights for the user in the location.
     * 
     * @param user
     *            a user id
     * @param location
     *            a location id
     */
    @SuppressWarnings("unused")
    private void logRightsForUserInLocation(String user, String location) {
        try {
            // Called only so an unknown user throws before the role lookup.
            userDirectoryService.getUser(user);

            String authzGroupId = siteService.siteReference(location);
            String role = authzGroupService.getUserRole(user, authzGroupId);
            log.debug("Role for user \"" + user + "\" in \"" + location + "\": " + role);

            AuthzGroup ag = authzGroupService.getAuthzGroup(siteService.siteReference(location));
            Role r = ag.getRole(role);

            for (Object obj : r.getAllowedFunctions()) {
                log.debug("Allowed function for \"" + role + "\": " + obj.toString());
            }
        } catch (UserNotDefinedException e) {
            log.debug("Invalid User \"" + user + "\"");
        } catch (GroupNotDefinedException e) {
            log.debug("Couldn't get the authzgroup for the location id \"" + location + "\"");
        }

    }

    /*
     * (non-Javadoc)
     * 
     * @see com.quatatec.turningtool.logic.ExternalLogic#isUserAllowedToWriteToSakaiGradebook(java.lang.String, java.lang.String)
     */
    @Override
    public boolean isUserAllowedToWriteToSakaiGradebook(String userId, String locationId) {
        // Uses Sakai's "grade all" gradebook permission
        return isUserAllowedInLocation(userId, "gradebook.gradeAll", locationId);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.quatatec.turningtool.logic.ExternalLogic#isCurrentUserInstructor()
     */
    @Override
    public boolean isCurrentUserInstructor() {
        boolean result = false;
        try {
            // Needs both the current user and currentLocationId set. Roles match by name, ignoring
            // case; any other role name returns false.
            User user = userDirectoryService.getUser(getCurrentUserId());
            String authzGroupId = siteService.siteReference(getCurrentLocationId());
            if ("instructor".equalsIgnoreCase(authzGroupService.getUserRole(user.getId(), authzGroupId))
                    || "teaching assistant".equalsIgnoreCase(authzGroupService.getUserRole(user.getId(), authzGroupId)))
                result = true;
        } catch (UserNotDefinedException e) {
            log.error("Current user is not a valid user; defaulting to no rights");
        }

        return result;
    }

    /**
     * This method tests if the current user is a student user.
     * 
     * @param currentUser
     *            default to current user if not Admin user and validate as a student for the current location
     * @return a boolean indicating whether the user is a student
     */
    @Override
    public boolean isStudentUser(String currentUser) {
        // Because of the site.upd fallback, a non-admin user who may update the site also counts
        // as a student here.
        return !isUserAdmin(currentUser)
                && isUserAllowedInLocation(currentUser, "section.role.student", getCurrentLocationId());
    }

    /**
     * Tests if the current user is a non instructor and non admin user.
     * 
     * @param currentUser
     *            default to current user if not Admin user and doesn't have instructor privilege
     * @return a boolean indicating whether the user is a non instructor and non admin user
     */
    public boolean isNonInstructorNorAdminUser(String currentUser) {
        // Checks the given user against the current location, not a location passed in.
        return !isUserAdmin(currentUser) && !isCurrentUserHasInstructorPrivileges(currentUser, getCurrentLocationId());
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.quatatec.turningtool.logic.ExternalLogic#isCurrentUserHasInstructorPrivileges()
     */
    @Override
    public boolean isCurrentUserHasInstructorPrivileges() {
        boolean result = false;

        String currentUserId = getCurrentUserId();
        String currentLocationId = getCurrentLocationId();

        // All seven permissions are needed; any one missing returns false. Users with site.upd
        // pass all of them through the fallback.
        if (isUserAllowedInLocation(currentUserId, "turningtool.course.view.all", currentLocationId)
                && isUserAllowedInLocation(currentUserId, "turningtool.roster.view.all", currentLocationId)
                && isUserAllowedInLocation(currentUserId, "turningtool.deviceid.view.all", currentLocationId)
                && isUserAllowedInLocation(currentUserId, "turningtool.deviceid.write.any", currentLocationId)
                && isUserAllowedInLocation(currentUserId, "turningtool.grade.view.all", currentLocationId)
                && isUserAllowedInLocation(currentUserId, "turningtool.grade.write.any", currentLocationId)
                && isUserAllowedInLocation(currentUserId, "gradebook.gradeAll", currentLocationId))
            result = true;

        return result;
    }

    /**
     * Checks if the current user has all the tool's permissions in the current location.
     * 
     * @return whether the current user has admin privileges
     */
    public boolean isCurrentUserHasAdminPrivileges() {
        boolean result = false;

        String currentUserId = getCurrentUserId();
        String currentLocationId = getCurrentLocationId();

        // Uses the same seven checks as isCurrentUserHasInstructorPrivileges, so both return the
        // same result for the same user and site.
        if (isUserAllowedInLocation(currentUserId, "turningtool.course.view.all", currentLocationId)
                && isUserAllowedInLocation(currentUserId, "turningtool.roster.view.all", currentLocationId)
                && isUserAllowedInLocation(currentUserId, "turningtool.deviceid.view.all", currentLocationId)
                && isUserAllowedInLocation(currentUserId, "turningtool.deviceid.write.any", currentLocationId)
                && isUserAllowedInLocation(currentUserId, "turningtool.grade.view.all", currentLocationId)
                && isUserAllowedInLocation(currentUserId, "turningtool.grade.write.any", currentLocationId)
                && isUserAllowedInLocation(currentUserId, "gradebook.gradeAll", currentLocationId))
            result = true;

        return result;
    }

    /**
     * Checks if the current user may update the current site's permissions.
     * 
     * @return whether the current user is able to modify permissions
     */
    public boolean isCurrentUserAbleToModifyPermissions() {
        // allowUpdate is checked for the session's user, not for a user id passed in.
        return authzGroupService.allowUpdate(siteService.siteReference(getCurrentLocationId()));
    }

    /**
     * Checks if the current user is able to purge devices.
     * 
     * @return whether the current user is able to purge devices
     */
    public boolean isCurrentUserAbleToPurgeDevices() {
        // Admins, holders of deviceid.write.any and site updaters pass.
        return isUserAdmin(getCurrentUserId())
                || isUserAllowedInLocation(getCurrentUserId(), "turningtool.deviceid.write.any", getCurrentLocationId());
    }

    /**
     * Checks if the current user is able to post grades.
     * 
     * @return This method returns a boolean whether the current user is able to post grades.
     */
    public boolean isCurrentUserAbleToPostGrades() {
        String currentUserId = getCurrentUserId();
        String currentLocationId = getCurrentLocationId();
        // Both parts must hold: the tool's grade.write.any permission (or admin), and Sakai's
        // gradebook.gradeAll.
        return (isUserAdmin(currentUserId)
                || isUserAllowedInLocation(currentUserId, "turningtool.grade.write.any", currentLocationId))
                && isUserAllowedToWriteToSakaiGradebook(currentUserId, currentLocationId);

    }

    /**
     * Checks if the given role has all the tool's permissions in the current site.
     * 
     * @param roleId
     *            the role id
     * @return whether the role has all access
     */
    public boolean isTARoleHasAllAccess(String roleId) {
        boolean result = false;

        try {
            // Reads the role's own function set, so unlike isUserAllowedInLocation there is no
            // site.upd fallback here.
            AuthzGroup group = authzGroupService.getAuthzGroup(siteService.siteReference(getCurrentLocationId()));

            Role r = group.getRole(roleId);
            // An unknown role id returns false.
            if (r != null) {
                Set<String> allowedFunctions = r.getAllowedFunctions();

                result = allowedFunctions.contains("turningtool.course.view.all")
                        && allowedFunctions.contains("turningtool.roster.view.all")
                        && allowedFunctions.contains("turningtool.deviceid.view.all")
                        && allowedFunctions.contains("turningtool.deviceid.write.any")
                        && allowedFunctions.contains("turningtool.grade.view.all")
                        && allowedFunctions.contains("turningtool.grade.write.any")
                        && allowedFunctions.contains("gradebook.gradeAll");
            }
        } catch (GroupNotDefinedException e) {
            log.error("No \"Teaching Assistant\" role defined for the site \"" + getCurrentLocationId() + "\".");

        }

        return result;
    }

    /**
     * Grants or revokes all the tool's permissions for the given role in the current site.
     * 
     * @param roleId
     *            the role id
     * @param allAccess
     *            true to grant, false to revoke
     * @throws SetPermissionsException
     *             if the permissions could not be saved
     */
    public void setAllAccessForTARole(String roleId, boolean allAccess) throws SetPermissionsException {
        // Only allow instructors to do this.
        if (isCurrentUserInstructor() || isUserAdmin(getCurrentUserId())) {
            // A caller who is neither instructor nor admin gets a silent return with nothing
            // changed.
            try {
                AuthzGroup group = authzGroupService.getAuthzGroup(siteService.siteReference(getCurrentLocationId()));

                Role r = group.getRole(roleId);
                // An unknown role id changes and saves nothing, without an error.
                if (r != null) {
                    if (allAccess) {
                        r.allowFunction("turningtool.course.view.all");
                        r.allowFunction("turningtool.roster.view.all");
                        r.allowFunction("turningtool.deviceid.view.all");
                        r.allowFunction("turningtool.deviceid.write.any");
                        r.allowFunction("turningtool.grade.view.all");
                        r.allowFunction("turningtool.grade.write.any");
                        r.allowFunction("gradebook.gradeAll");
                    } else {
                        r.disallowFunction("turningtool.course.view.all");
                        r.disallowFunction("turningtool.roster.view.all");
                        r.disallowFunction("turningtool.deviceid.view.all");
                        r.disallowFunction("turningtool.deviceid.write.any");
                        r.disallowFunction("turningtool.grade.view.all");
                        r.disallowFunction("turningtool.grade.write.any");
                        r.disallowFunction("gradebook.gradeAll");
                    }

                    // The role changes above are kept only once the group is saved here.
                    authzGroupService.save(group);
                }
            } catch (GroupNotDefinedException e) {
                // Raised when the site's authz group is missing, whatever role was asked for.
                throw new SetPermissionsException("No \"Teaching Assistant\" role defined for this site");
            } catch (AuthzPermissionException e) {
                throw new SetPermissionsException(
                        "You do not have the correct Sakai access to set permissions for Teaching Assistants");
            }
        }
    }

    /**
     * Gets a configuration property of the current tool placement.
     * 
     * @param parameter
     *            the property name
     * @return the value, or an empty string if not set
     */
    public String getConfigParam(String parameter) {
        // Needs a current tool placement; an unset property returns the empty string, never null.
        String p = toolManager.getCurrentPlacement().getConfig().getProperty(parameter);
        if (p == null) {
            return "";
        }
        return p;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.quatatec.turningtool.logic.ExternalLogic#getBooleanServerConfigParam(java.lang.String, boolean)
     */
    @Override
    public boolean getBooleanServerConfigParam(String parameter, boolean dflt) {
        return ServerConfigurationService.getBoolean(parameter, dflt);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.quatatec.turningtool.logic.ExternalLogic#getStringServerConfigParam(java.lang.String, java.lang.String)
     */
    @Override
    public String getStringServerConfigParam(String parameter, String dflt) {
        return ServerConfigurationService.getString(parameter, dflt);
    }

    /**
     * Gets a registered configuration property of the tool.
     * 
     * @param parameter
     *            the property name
     * @return the value, or an empty string if not set
     */
    public String getRegisteredConfigParam(String parameter) {
        // An unset property returns the empty string, never null.
        String p = toolManager.getTool("sakai.turningtool").getRegisteredConfig().getProperty(parameter);
        if (p == null) {
            return "";
        }
        return p;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.quatatec.turningtool.logic.ExternalLogic#isGradebookColumnDefined(java.lang.String)
     */
    @Override
    public boolean isGradebookColumnDefined(String assignmentTitle) throws GradeException {
        try {
            return gradebookService.isAssignmentDefined(getCurrentLocationId(), assignmentTitle);
        } catch (GradebookNotFoundException e) {
            throw new GradebookDoesNotExistException("No gradebook has been defined for the site \""
                    + getCurrentLocationId() + "\"");
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.quatatec.turningtool.logic.ExternalLogic#addGradebookColumn(java.lang.String, double)
     */
    @Override
    public void addGradebookColumn(String assignmentTitle, double points) throws GradeException {
        try {
            // The cast truncates, so any value below 1, e.g. 0.9, adds an ungraded item; 12.5
            // stays graded at 12.5.
            int maxScore = (int) points;
            // A zero maximum score adds an ungraded assessment
            if (maxScore == 0) {
                // The title is used as both the external id and the name; a clash on either raises
                // the same exception.
                gradebookExternalAssessmentService.addExternalAssessment(getCurrentLocationId(), assignmentTitle, null,
                        assignmentTitle, null, null, "TurningTechnologies Sakai Integration", Boolean.TRUE);
            } else {
                gradebookExternalAssessmentService.addExternalAssessment(getCurrentLocationId(), assignmentTitle, null,
                        assignmentTitle, points, null, "TurningTechnologies Sakai Integration", Boolean.FALSE);
            }
        } catch (GradebookNotFoundException e) {
            throw new GradebookDoesNotExistException("No gradebook has been defined for the site \""
                    + getCurrentLocationId() + "\"");
        } catch (ConflictingAssignmentNameException e) {
            throw new GradebookItemAlreadyExistsException("The gradebook already has an entry with the title \""
                    + assignmentTitle + "\"");
        } catch (ConflictingExternalIdException e) {
            throw new GradebookItemAlreadyExistsException("The gradebook already has an entry with the title \""
                    + assignmentTitle + "\"");
        } catch (SecurityException e) {
            throw new SakaiGradebookRightsException("The current user: " + getCurrentUserId()
                    + " does not have rights to access/modify the gradebook for the site: " + getCurrentLocationId());
        }
    }

    /**
     * Adds a column to the gradebook.
     * 
     * @param assignmentTitle
     *            The title of the column
     * @param points
     *            The points the assignment is out of. If points is zero then the assignment is added with no points.
     */
    public void addSakaiGradebookColumn(String assignmentTitle, double points) throws GradeException {
        try {
            // The cast truncates, so 0.5 creates an ungraded item with null points.
            int maxScore = (int) points;
            Assignment assignment = new Assignment();
            if (maxScore == 0) {
                // Items made here are not externally maintained, so getGradebookItems does not
                // list them.
                assignment.setExternallyMaintained(false);
                assignment.setName(assignmentTitle);
                assignment.setPoints(null);
                assignment.setReleased(true);
                assignment.setUngraded(true);
                assignment.setCounted(true);
                gradebookService.addAssignment(getCurrentLocationId(), assignment);
            } else {
                assignment.setExternallyMaintained(false);
                assignment.setName(assignmentTitle);
                assignment.setPoints(points);
                assignment.setReleased(true);
                assignment.setUngraded(false);
                assignment.setCounted(true);
                gradebookService.addAssignment(getCurrentLocationId(), assignment);
            }
        } catch (GradebookNotFoundException e) {
            throw new GradebookDoesNotExistException("No gradebook has been defined for the site \""
                    + getCurrentLocationId() + "\"");
        } catch (ConflictingAssignmentNameException e) {
            throw new GradebookItemAlreadyExistsException("The gradebook already has an entry with the title \""
                    + assignmentTitle + "\"");
        } catch (ConflictingExternalIdException e) {
            throw new GradebookItemAlreadyExistsException("The gradebook already has an entry with the title \""
                    + assignmentTitle + "\"");
        } catch (SecurityException e) {
            throw new SakaiGradebookRightsException("The current user: " + getCurrentUserId()
                    + " does not have rights to access/modify the gradebook for the site: " + getCurrentLocationId());
        }
    }

    /**
     * Updates an externally maintained column of the gradebook.
     * 
     * @param assignmentTitle
     *            The title of the column
     * @param points
     *            The points the assignment is out of. If points is zero the assessment becomes ungraded.
     */
    public void updateGradebookColumn(String assignmentTitle, double points) throws GradeException {
        try {
            // As in addGradebookColumn, any value below 1 truncates to 0 and makes the item
            // ungraded.
            int maxScore = (int) points;
            // A zero maximum score makes the assessment ungraded
            if (maxScore == 0) {
                // The item is found by its external id, which addGradebookColumn set to the title.
                gradebookExternalAssessmentService.updateExternalAssessment(getCurrentLocationId(), assignmentTitle,
                        null, assignmentTitle, null, null, Boolean.TRUE);
            } else {
                gradebookExternalAssessmentService.updateExternalAssessment(getCurrentLocationId(), assignmentTitle,
                        null, assignmentTitle, points, null, Boolean.FALSE);
            }
        } catch (GradebookNotFoundException e) {
            throw new GradebookDoesNotExistException("No gradebook has been defined for the site \""
                    + getCurrentLocationId() + "\"");
        } catch (AssessmentNotFoundException e) {
            throw new GradebookItemDoesNotExistException("No entry with the title \"" + assignmentTitle
                    + "\" was found");
        } catch (ConflictingAssignmentNameException e) {
            throw new GradebookItemAlreadyExistsException("The gradebook already has an entry with the title \""
                    + assignmentTitle + "\"");
        } catch (SecurityException e) {
            throw new SakaiGradebookRightsException("The current user: " + getCurrentUserId()
                    + " does not have rights to access/modify the gradebook for the site: " + getCurrentLocationId());
        }
    }

    /**
     * Updates a column from the gradebook.
     * 
     * @param assignmentTitle
     *            The title of the column
     * @param points
     *            The points the assignment is out of.
     */
    public void updateSakaiGradebookColumn(String assignmentTitle, double points) throws GradeException {
        try {
            int maxScore = (int) points;
            if (maxScore == 0) {
                // Values below 1, e.g. 0.5, truncate to 0 and are rejected. This exception is not
                // among those caught below, so it reaches the caller.
                throw new AssignmentHasIllegalPointsException("Grade Max Score should be greater than 0.");
            } else {
                Assignment assignment = gradebookService.getAssignment(getCurrentLocationId(), assignmentTitle);
                if (assignment == null) {
                    // Thrown so the catch below turns a missing item into
                    // GradebookItemDoesNotExistException.
                    throw new AssessmentNotFoundException("There is no assessment id=" + assignmentTitle
                            + " in gradebook uid=" + getCurrentLocationId());
                }
                // Only the points change; name, release and counting stay as stored.
                assignment.setPoints(points);
                gradebookService.updateAssignment(getCurrentLocationId(), assignment.getId(), assignment);
            }
        } catch (GradebookNotFoundException e) {
            throw new GradebookDoesNotExistException("No gradebook has been defined for the site \""
                    + getCurrentLocationId() + "\"");
        } catch (AssessmentNotFoundException e) {
            throw new GradebookItemDoesNotExistException("No entry with the title \"" + assignmentTitle
                    + "\" was found");
        } catch (ConflictingAssignmentNameException e) {
            throw new GradebookItemAlreadyExistsException("The gradebook already has an entry with the title \""
                    + assignmentTitle + "\"");
        } catch (SecurityException e) {
            throw new SakaiGradebookRightsException("The current user: " + getCurrentUserId()
                    + " does not have rights to access/modify the gradebook for the site: " + getCurrentLocationId());
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.quatatec.turningtool.logic.ExternalLogic#deleteGradebookColumn(java.lang.String)
     */
    @Override
    public void deleteGradebookColumn(String assignmentTitle) throws GradeException {
        try {
            // Removes by external id, which addGradebookColumn set to the title.
            gradebookExternalAssessmentService.removeExternalAssessment(getCurrentLocationId(), assignmentTitle);
        } catch (GradebookNotFoundException e) {
            throw new GradebookDoesNotExistException("No gradebook has been defined for the site \""
                    + getCurrentLocationId() + "\"");
        } catch (AssessmentNotFoundException e) {
            throw new GradebookItemDoesNotExistException("No entry with the title \"" + assignmentTitle
                    + "\" was found");
        } catch (SecurityException e) {
            throw new SakaiGradebookRightsException("The current user: " + getCurrentUserId()
                    + " does not have rights to access/modify the gradebook for the site: " + getCurrentLocationId());
        }
    }

    /**
     * Deletes a column from the gradebook.
     * 
     * @param assignmentId
     *            The Id of the Item to be deleted
     */
    public void deleteSakaiGradebookColumn(Long assignmentId) throws GradeException {
        try {
            // Removes by numeric id. The site named in the error messages is the current location,
            // not necessarily the item's site.
            gradebookService.removeAssignment(assignmentId);
        } catch (GradebookNotFoundException e) {
            throw new GradebookDoesNotExistException("No gradebook has been defined for the site \""
                    + getCurrentLocationId() + "\"");
        } catch (AssessmentNotFoundException e) {
            throw new GradebookItemDoesNotExistException("No entry with the Id \"" + assignmentId + "\" was found");
        } catch (SecurityException e) {
            throw new SakaiGradebookRightsException("The current user: " + getCurrentUserId()
                    + " does not have rights to access/modify the gradebook for the site: " + getCurrentLocationId());
        }
    }

    /**
     * @return check whether the gradebook type is percentage
     */
    public boolean isPercentageGradebook() {
        // The cast requires the service to return the gradebook implementation class.
        Gradebook gradebook = (Gradebook) gradebookService.getGradebook(getCurrentLocationId());
        return gradebook.getGrade_type() == GradebookService.GRADE_TYPE_PERCENTAGE;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.quatatec.turningtool.logic.ExternalLogic#setGradebookColumnScore(java.lang.String, java.lang.String, double, double, boolean)
     */
    @Override
    public void setGradebookColumnScore(String assignmentTitle, String studentUid, double points, double maxPoints,
            boolean percentageAsEarned) throws GradeException {
        try {
            // Get the assignment
            Assignment gradebookAssignment = gradebookService.getAssignment(getCurrentLocationId(), assignmentTitle);
            // Calculate the Sakai points
            double pointsPossible = (gradebookAssignment.getPoints() != null) ? gradebookAssignment.getPoints()
                    .doubleValue() : maxPoints;
            // Rescales to the Sakai points, e.g. 7 of maxPoints 10 on a 50-point item gives
            // multiplier 5 and 35 points earned.
            double multiplier = pointsPossible / maxPoints;
            double pointsEarned = points * multiplier;
            if (isPercentageGradebook() && percentageAsEarned) {
                // Convert to a percentage truncated to two decimal places
                int truncated = (int) ((pointsEarned * 10000) / pointsPossible);
                pointsEarned = (double) truncated / 100;
            }
            // The score goes in as the double's string form, e.g. "35.0" or "66.66".
            gradebookExternalAssessmentService.updateExternalAssessmentScore(getCurrentLocationId(), assignmentTitle,
                    studentUid, "" + pointsEarned);
        } catch (GradebookNotFoundException e) {
            throw new GradebookDoesNotExistException("No gradebook has been defined for the site \""
                    + getCurrentLocationId() + "\"");
        } catch (AssessmentNotFoundException e) {
            throw new GradebookItemDoesNotExistException("The gradebook item \"" + assignmentTitle
                    + "\" does not exist for the course \"" + getCurrentLocationId() + "\"");
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.quatatec.turningtool.logic.ExternalLogic#getParticipantList(java.lang.String)
     */
    @Override
    public Collection<CourseParticipant> getParticipantList(String siteId) {
        AuthzGroup azGroup = getExternalRealm(siteId);
        if (azGroup != null) {
            return getParticipantListForGroup(azGroup);
        } else {
            // A site without an authz group yields an empty list rather than null.
            return new ArrayList<CourseParticipant>();
        }
    }

    /**
     * This method allow the system to get the user id by user eid.
     * 
     * @param siteId
     *            Site Id where it holds the user
     * @param userEid
     *            Given eid to search for the users
     * @return String user id
     */
    public String getUserIdByUserEid(String siteId, String userEid) {
        AuthzGroup azGroup = getExternalRealm(siteId);
        String userId = null;
        if (azGroup != null) {
            Collection<CourseParticipant> courseParticipantList = getParticipantListForGroup(azGroup);

            Iterator<CourseParticipant> iterator = courseParticipantList.iterator();
            while (iterator.hasNext()) {
                CourseParticipant courseParticipant = iterator.next();
                // The EID matches ignoring case, and the first match wins; null is returned when
                // nothing matches.
                if (courseParticipant.getUserEid().equalsIgnoreCase(userEid)) {
                    return courseParticipant.getUserId();
                }
            }
        }
        return userId;
    }

    /**
     * Starts a session for the user with the given eid without checking credentials.
     * 
     * @param userEid
     *            the user eid
     * @param requestIP
     *            the remote address
     * @param source
     *            the session source
     * @return the session id
     */
    public String getSessionId(String userEid, String requestIP, String source) throws AuthenticationException,
            UserNotDefinedException {
        // No password is checked; the user only has to exist. The job uses this to act as a
        // configured user.
        User userByEid = userDirectoryService.getUserByEid(userEid);
        if (userByEid != null) {
            Session session = sessionManager.startSession();
            // The session must be current before loginDirect, which writes the user into the
            // current session.
            sessionManager.setCurrentSession(session);
            if (session != null) {
                loginDirect(userByEid.getId(), userByEid.getEid(), requestIP, source);
            } else {
                throw new AuthenticationException("Couldn't establish a session for user " + userEid);
            }

            return session.getId();
        } else
            throw new AuthenticationException("Login failed.");
    }

    /**
     * This method prepares participant List the course based on the realm and the provider course list.
     * 
     * @param group
     *            - Given AuthzGroup
     * @return Collection<CourseParticipant> providerCourseList
     */
    public Collection<CourseParticipant> getParticipantListForGroup(AuthzGroup group) {
        List<String> providerCourseList = getProviderCourseList(group);
        return prepareParticipants(group, providerCourseList);
    }

    /**
     * Authenticates the user and starts a session.
     * 
     * @param userEid
     *            the user eid
     * @param password
     *            the password
     * @param requestIP
     *            the remote address
     * @param source
     *            the session source
     * @return the session id
     */
    public String doUserLogin(String userEid, String password, String requestIP, String source)
            throws AuthenticationException {
        try {
            // Called first so an unknown EID ends in BadUserIdException, while a wrong password
            // ends in "Login failed."
            userDirectoryService.getUserByEid(userEid);

            User authenticatedUser = userDirectoryService.authenticate(userEid, password);

            if (authenticatedUser != null) {
                Session session = sessionManager.startSession();
                sessionManager.setCurrentSession(session);
                if (session != null) {
                    loginDirect(authenticatedUser.getId(), authenticatedUser.getEid(), requestIP, source);
                } else {
                    throw new AuthenticationException("Couldn't establish a session for user " + userEid);
                }

                return session.getId();
            } else
                throw new AuthenticationException("Login failed.");
        } catch (UserNotDefinedException e) {
            throw new BadUserIdException("The user ID \"" + userEid + "\" does not exist in the system");
        }
    }

    /**
     * Logs out the session with the given id.
     * 
     * @param sessionId
     *            the session id
     * @return true when logged out
     */
    public boolean doUserLogout(String sessionId) throws AuthenticationException, InterruptedException {
        boolean result = false;

        // An unknown or expired session id throws instead of returning false.
        Session session = sessionManager.getSession(sessionId);
        if (session != null) {
            // usageSessionService.logout acts on the current session, so the session is made
            // current first.
            sessionManager.setCurrentSession(session);
            // The calling thread waits one second before logging out; an interrupt ends the call
            // with InterruptedException and no logout.
            Thread.sleep(1000);

            usageSessionService.logout();

            result = true;
        } else
            throw new AuthenticationException("Logout: couldn't find session by ID: " + sessionId);

        return result;
    }

    @Override
    public List<CourseSiteView> getUpdateableToolEnabledSites() {
        List<CourseSiteView> result = new ArrayList<CourseSiteView>();

        // Only sites the current user can access, of the type in "courseSiteType" (default
        // "course"), are candidates.
        List<?> candidates = siteService.getSites(SiteService.SelectionType.ACCESS, ServerConfigurationService.getString(
                "courseSiteType", "course"), null, null, SiteService.SortType.NONE, null);

        for (Object o : candidates) {
            // Entries that are not Site objects are skipped.
            if (Site.class.isAssignableFrom(o.getClass())) {
                Site current = Site.class.cast(o);

                // Admins see every candidate; others need turningtool.course.view.all, or site.upd
                // through the fallback.
                if (isUserAdmin(getCurrentUserId())
                        || isUserAllowedInLocation(getCurrentUserId(), "turningtool.course.view.all", current.getId())) {
                    result.add(new CourseSiteView(current));
                }
            }
        }

        return result;
    }

    /**
     * Gets a list of gradebook items.
     * 
     * @return A list of gradebook items.
     * @throws GradeException
     *             If there is an exception thrown by the gradebook
     */
    @Override
    public List<GradebookItemView> getGradebookItems() throws GradeException {
        List<GradebookItemView> result = new ArrayList<GradebookItemView>();

        try {
            List<?> allGradebookItems = gradebookService.getAssignments(getCurrentLocationId());
            for (Object assignmentObj : allGradebookItems) {
                if (Assignment.class.isAssignableFrom(assignmentObj.getClass())) {
                    Assignment currentAssignment = Assignment.class.cast(assignmentObj);

                    // Only externally maintained items are listed, so columns from
                    // addSakaiGradebookColumn are left out.
                    if (currentAssignment.isExternallyMaintained()) {
                        GradebookItemView gbItem = null;

                        try {
                            // A failure for one item is logged and that item skipped; the rest are
                            // still returned.
                            gbItem = new GradebookItemView(currentAssignment);
                        } catch (Exception e) {
                            log.error("Error encountered when trying to create a GradebookItemView from Assignment "
                                    + currentAssignment.getId(), e);
                        }

                        if (gbItem != null)
                            result.add(gbItem);
                    }
                }
            }
        } catch (GradebookNotFoundException e) {
            throw new GradebookDoesNotExistException("No gradebook has been defined for the site \""
                    + getCurrentLocationId() + "\"");
        } catch (SecurityException e) {
            throw new SakaiGradebookRightsException("The current user: " + getCurrentUserId()
                    + " does not have rights to access/modify the gradebook for the site: " + getCurrentLocationId());
        }

        return result;
    }

    /**
     * Gets the roles of the current site that have the teaching assistant section role.
     * 
     * @return the TA enabled roles
     */
    public List<Role> getTAEnabledRoles() {
        List<Role> result = new ArrayList<Role>();

        try {
            AuthzGroup group = authzGroupService.getAuthzGroup(siteService.siteReference(getCurrentLocationId()));

            for (Object roleObj : group.getRoles()) {
                Role currentRole = (Role) roleObj;

                // A role counts when it holds the section.role.ta function, whatever its name.
                if (currentRole.getAllowedFunctions().contains("section.role.ta")) {
                    result.add(currentRole);
                }
            }
        } catch (GroupNotDefinedException e) {
            log.error("No \"Teaching Assistant\" role defined for the site \"" + getCurrentLocationId() + "\".");
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Makes the given site current and sets the tool's placement in that site.
     * 
     * @param request
     *            the servlet request
     * @param response
     *            the servlet response
     * @param siteId
     *            the site id
     * @throws SiteConnectException
     *             if the site is unknown or the placement could not be set
     */
    public void connectToSite(HttpServletRequest request, HttpServletResponse response, String siteId)
            throws SiteConnectException {
        Site site = null;
        try {
            site = siteService.getSite(siteId);

            // The location changes only after the site is found; an unknown site leaves the
            // previous location in place.
            setCurrentLocationId(siteId);
        } catch (IdUnusedException e) {
            throw new SiteNotFoundException("The Site ID \"" + siteId + "\" is not a valid Site ID");
        }

        ActiveTool activeTool = ActiveToolManager.getActiveTool("sakai.turningtool");
        // A site without the tool gets no placement and raises no error.
        ToolConfiguration siteTool = site.getToolForCommonId("sakai.turningtool");
        if (siteTool != null) {
            try {
                // The placement is stored before the include so code running inside the tool sees
                // this site's placement.
                ThreadLocalManager.set("sakai:ToolComponent:current.placement", siteTool);
                // From the reminder job the request and response are null.
                activeTool.include(request, response, siteTool, siteTool.getContext(), "");
            } catch (ToolException e) {
                throw new SiteConnectException("Could not set the current placement");
            }
        }
    }

    /**
     * Preparation to login directly without credentials.
     */
    private boolean loginDirect(String userId, String eid, String sRemoteAddress, String sRemoteHost) {
        // user already authenticated
        // Establish a session for this user
        UsageSession session = usageSessionService.startSession(userId, sRemoteAddress, sRemoteHost);
        // Without a usage session the method returns false and leaves the Sakai session without a
        // user.
        if (session == null) {
            return false;
        }

        // add user info into the session
        Session sakaiSession = sessionManager.getCurrentSession();
        // Writes to the current session, which callers set just before calling this.
        sakaiSession.setUserId(userId);
        sakaiSession.setUserEid(eid);

        // Refreshes the user's group memberships before the login event is posted.
        authzGroupService.refreshUser(userId);

        // post the login event
        eventTrackingService.post(eventTrackingService.newEvent("user.login", null, true));

        return true;
    }

    /**
     * This method returns a providedCourseList and generates the Provider GroupId coming from the AuthzGroup.
     * 
     * @param group
     *            AuthzGroup provided
     * @return List of String returns providerCourseList
     */
    private List<String> getProviderCourseList(AuthzGroup group) {
        String id = group.getProviderGroupId();
        Vector<String> rv = new Vector<String>();
        // A group with no provider id has no provided courses, so the result is an empty list.
        if (id == null || id.length() == 0) {
            return rv;
        }

        // unpack the provider ids
        String[] ids = groupProvider.unpackId(id);
        // Each unpacked provider id is kept in unpack order.
        for (int i = 0; i < ids.length; i++) {
            String eid = ids[i];
            rv.add(eid);
        }
        return rv;
    }

    /**
     * Given a site id, this method returns an AuthzGroup or null if not found
     * 
     * @param siteId
     *            the site id
     * @return AuthzGroup
     */
    private AuthzGroup getExternalRealm(String siteId) {
        String realmId = siteService.siteReference(siteId);
        AuthzGroup realm = null;
        try {
            // A missing group is logged and null returned; callers treat null as no participants.
            realm = authzGroupService.getAuthzGroup(realmId);
        } catch (GroupNotDefinedException e) {
            log.warn("ExternalLogicImpl.getExternalRealmId, site realm not found");
        }
        return realm;
    }

    /**
     * This method creates a list of SiteParticipant objects from a realm id string and Set of providerCourseId strings.
     * 
     * @param realmId
     *            of an AuthzGroup
     * @param providerCourseList
     *            List (Set) of course Ids
     * @return collection of participants
     */
    private Collection<CourseParticipant> prepareParticipants(String realmId, List<String> providerCourseList) {
        try {
            AuthzGroup realm = authzGroupService.getAuthzGroup(realmId);
            return prepareParticipants(realm, providerCourseList);

        } catch (GroupNotDefinedException e) {
            log.error("No authz group defined for realm ID " + realmId, e);
            // A missing realm yields an empty collection rather than null.
            return new ArrayList<CourseParticipant>();
        }
    }

    /**
     * This method prepares the participants based on the realm and the provider course list.
     * 
     * @param realm
     * @param providerCourseList
     * @return Collection<CourseParticipant> participants
     */
    private Collection<CourseParticipant> prepareParticipants(AuthzGroup realm, List<String> providerCourseList) {
        // use a map for lookup, keyed by user id
        Map<String, CourseParticipant> participantsMap = new ConcurrentHashMap<String, CourseParticipant>();

        // Get a list of students for each provider course id.
        // Add each student entry into the participants list.
        // If one student is in more than one section, make a comma seperated
        // list of the section names and show in one row

        // First, get section info from CourseManagement Service
        Iterator<String> i = providerCourseList.iterator();
        while (i.hasNext()) {
            // For each provider section the enrollments, section memberships, course offering
            // memberships and course set memberships are merged. All are keyed by user id, so a
            // user appears once.
            String providerCourseEid = i.next();
            try {
                Section section = courseManagementService.getSection(providerCourseEid);
                if (section != null) {
                    EnrollmentSet enrollmentSet = section.getEnrollmentSet();

                    // The enrollment set may be null; the callee then adds nothing.
                    addParticipantsFromEnrollmentSet(participantsMap, realm, enrollmentSet, section.getTitle());

                    Set<Membership> memberships = courseManagementService.getSectionMemberships(providerCourseEid);
                    if (memberships != null && memberships.size() > 0) {
                        addParticipantsFromMemberships(participantsMap, realm, memberships, section.getTitle());
                    }

                    CourseOffering co = courseManagementService.getCourseOffering(section.getCourseOfferingEid());
                    if (co != null) {
                        Set<Membership> coMemberships = courseManagementService.getCourseOfferingMemberships(section
                                .getCourseOfferingEid());
                        if (coMemberships != null && coMemberships.size() > 0) {
                            addParticipantsFromMemberships(participantsMap, realm, coMemberships, co.getTitle());
                        }

                        Set<String> cSetEids = co.getCourseSetEids();
                        Iterator<String> cSetEidsIterator = cSetEids.iterator();
                        while (cSetEidsIterator.hasNext()) {
                            String cSetEid = cSetEidsIterator.next();
                            CourseSet cSet = courseManagementService.getCourseSet(cSetEid);
                            if (cSet != null) {
                                Set<Membership> cSetMemberships = courseManagementService.getCourseSetMemberships(cSetEid);
                                if (cSetMemberships != null && cSetMemberships.size() > 0) {
                                    addParticipantsFromMemberships(participantsMap, realm, cSetMemberships, cSet.getTitle());
                                }

                            }
                        }
                    }
                }
            } catch (IdNotFoundException e) {
                // A section, offering or set that cannot be found is logged and the loop moves on
                // to the next provider id.
                log.warn("SiteParticipantHelper.prepareParticipants: " + e.getMessage() + " sectionId="
                        + providerCourseEid, e);
            }

        }

        // Add also all manually added grants, not provided, to the collection
        Set<Member> grants = realm.getMembers();
        Iterator<Member> i1 = grants.iterator();
        while (i1.hasNext()) {
            Member g = i1.next();
            // Only manual grants are taken here; provided members are listed only if the course
            // data above names them.
            if (!g.isProvided()) {
                try {
                    User user = userDirectoryService.getUserByEid(g.getUserEid());
                    String userId = user.getId();
                    CourseParticipant participant;
                    // An existing entry is reused and its name, role and contact fields are
                    // overwritten. Role is "" when the member has none, and manual grants are
                    // removable.
                    if (participantsMap.containsKey(userId)) {
                        participant = participantsMap.get(userId);
                    } else {
                        participant = new CourseParticipant();
                    }

                    participant.setName(user.getSortName());
                    participant.setFirstName(user.getFirstName());
                    participant.setLastName(user.getLastName());
                    participant.setEmail(user.getEmail());

                    participant.setUserId(userId);
                    participant.setUserEid(user.getEid());
                    participant.setDisplayId(user.getDisplayId());
                    participant.setRole(g.getRole() != null ? g.getRole().getId() : "");
                    participant.setRemovable(true);
                    participantsMap.put(userId, participant);
                } catch (UserNotDefinedException e) {
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    e.printStackTrace(pw);
                    log.warn("Method Name: prepareParticipants: " + "UserNotDefinedException: " + sw.toString());
                }
            }
        }

        // The map's values are returned, so no order is promised.
        return participantsMap.values();
    }

    /**
     * This method adds the provided realm members found in the given memberships, appending the section title when a
     * participant is already known.
     * 
     * @param participantsMap
     *            mapping the participants
     * @param realm
     *            repository for user authorization group information.
     * @param memberships
     *            Set of Membership
     * @param sectionTitle
     *            Section title for the participants.
     */
    private void addParticipantsFromMemberships(Map<String, CourseParticipant> participantsMap, AuthzGroup realm,
            Set<Membership> memberships, String sectionTitle) {
        if (memberships != null) {
            Iterator<Membership> mIterator = memberships.iterator();
            while (mIterator.hasNext()) {
                Membership m = mIterator.next();
                try {
                    // the membership's user id is the user eid
                    User user = userDirectoryService.getUserByEid(m.getUserId());
                    String userId = user.getId();
                    Member member = realm.getMember(userId);
                    // Only members of this realm who came through the provider are added; others
                    // in the memberships are skipped.
                    if (member != null && member.isProvided()) {
                        CourseParticipant participant;
                        if (participantsMap.containsKey(userId)) {
                            participant = participantsMap.get(userId);
                            String pSection = participant.getSection();
                            if (pSection == null)
                                pSection = "";
                            // Titles are joined with ", <br />", e.g. "A" then "B" gives "A, <br
                            // />B"; a title already found by substring is not added again.
                            if (!pSection.contains(sectionTitle)) {
                                String sectionToAppend = ", <br />" + sectionTitle;
                                participant.setSection(pSection.concat(sectionToAppend));
                            }
                        } else {
                            participant = createParticipantFromUserAndMember(user, member, sectionTitle);
                        }
                        participantsMap.put(userId, participant);
                    }
                } catch (UserNotDefinedException exception) {
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    exception.printStackTrace(pw);
                    log.warn("Method Name: addParticipantsFromMemberships: " + "UserNotDefinedException: "
                            + sw.toString());
                }
            }
        }
    }

    /**
     * This method adds the participants coming from the given enrollmentset which is not null. Here, the userID is actually the user eid
     * and not the user uuid.
     * 
     * @param participantsMap
     *            mapping of the participants.
     * @param realm
     *            repository for user authorization group information.
     * @param enrollmentSet
     *            group of students.
     * @param sectionTitle
     *            Section title for the participants
     */
    private void addParticipantsFromEnrollmentSet(Map<String, CourseParticipant> participantsMap, AuthzGroup realm,
            EnrollmentSet enrollmentSet, String sectionTitle) {
        if (enrollmentSet != null) {
            Set<Enrollment> enrollments = courseManagementService.getEnrollments(enrollmentSet.getEid());
            if (enrollments != null) {
                Iterator<Enrollment> eIterator = enrollments.iterator();
                while (eIterator.hasNext()) {
                    Enrollment e = eIterator.next();
                    try {
                        // Enrollment user ids are EIDs, so they are resolved to internal ids to
                        // key the map.
                        User user = userDirectoryService.getUserByEid(e.getUserId());
                        String userId = user.getId();
                        Member member = realm.getMember(userId);
                        if (member != null && member.isProvided()) {
                            // a failure for one participant is logged and does not stop the loop
                            try {
                                CourseParticipant participant;
                                if (participantsMap.containsKey(userId)) {
                                    participant = participantsMap.get(userId);

                                    String pSection = participant.getSection();
                                    if (pSection == null)
                                        pSection = "";
                                    if (!pSection.contains(sectionTitle)) {
                                        String sectionToAppend = ", <br />" + sectionTitle;
                                        participant.setSection(pSection.concat(sectionToAppend));

                                        // Credits are appended alongside each new section, e.g.
                                        // "3" then "4" gives "3, <br />4", keeping them in step
                                        // with the section list.
                                        participant
                                                .setCredits(participant.getCredits() == null ? e.getCredits()
                                                        : participant.getCredits().concat(", <br />" + e.getCredits()));
                                    }
                                } else {
                                    participant = createParticipantFromUserAndMember(user, member, sectionTitle);
                                    // A new participant starts with the credits of this
                                    // enrollment.
                                    participant.setCredits(e.getCredits());
                                }
                                participantsMap.put(userId, participant);
                            } catch (Exception ee) {
                                StringWriter sw = new StringWriter();
                                PrintWriter pw = new PrintWriter(sw);
                                ee.printStackTrace(pw);
                                log.warn("Method Name: addParticipantsFromEnrollmentSet: " + sw.toString());
                            }
                        }
                    } catch (UserNotDefinedException exception) {
                        StringWriter sw = new StringWriter();
                        PrintWriter pw = new PrintWriter(sw);
                        exception.printStackTrace(pw);
                        log.warn("Method Name: addParticipantsFromEnrollmentSet: " + "UserNotDefinedException: "
                                + sw.toString());
                    }
                }
            }
        }
    }

    /**
     * Provider participants are not removable and start with empty registration id and credits.
     */
    private CourseParticipant createParticipantFromUserAndMember(User user, Member member, String sectionTitle) {
        CourseParticipant result = new CourseParticipant();

        String participantRole = member.getRole() != null ? member.getRole().getId() : "";

        result.setName(user.getSortName());
        result.setFirstName(user.getFirstName());
        result.setLastName(user.getLastName());
        result.setEmail(user.getEmail());

        result.setProviderRole(participantRole);
        result.setRemovable(false);
        result.setRole(participantRole);

        result.setUserId(user.getId());
        result.setUserEid(user.getEid());
        result.setDisplayId(user.getDisplayId());
        result.setSection(sectionTitle);
        result.setRegId("");
        result.setCredits("");

        return result;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.quatatec.turningtool.logic.ExternalLogic#scheduleJob(java.lang.String, org.quartz.Trigger)
     */
    @Override
    public Date scheduleJob(String triggerName, Trigger trigger) throws SchedulerException {

        // Quartz returns null when no trigger has this name in the DEFAULT group; the trigger is
        // then scheduled as new.
        Date rescheduled = schedulerManager.getScheduler().rescheduleJob(TriggerKey.triggerKey(triggerName, "DEFAULT"), trigger);
        if (rescheduled == null) {
            // This needs the trigger to name a job already stored in the scheduler.
            return schedulerManager.getScheduler().scheduleJob(trigger);
        }
        return rescheduled;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.quatatec.turningtool.logic.ExternalLogic#unscheduleJob(java.lang.String)
     */
    @Override
    public boolean unscheduleJob(String triggerName) throws SchedulerException {

        // Returns false when no such trigger exists.
        return schedulerManager.getScheduler().unscheduleJob(TriggerKey.triggerKey(triggerName, "DEFAULT"));
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.quatatec.turningtool.logic.ExternalLogic#getJobBeanWrapper(java.lang.String)
     */
    @Override
    public JobBeanWrapper getJobBeanWrapper(String beanWrapperId) {

        return schedulerManager.getJobBeanWrapper(beanWrapperId);
    }

    /**
     * Gets the job detail with the given name from the default group.
     * 
     * @param jobName
     *            the job name
     * @return the job detail
     */
    public JobDetail getJobDetail(String jobName) throws SchedulerException {

        // Returns null when no job with this name is in the DEFAULT group.
        return schedulerManager.getScheduler().getJobDetail(JobKey.jobKey(jobName, "DEFAULT"));
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.quatatec.turningtool.logic.ExternalLogic#addJobDetail(org.quartz.JobDetail)
     */
    @Override
    public void addJobDetail(JobDetail jobDetail) throws SchedulerException {

        // replace is true, so a stored job with the same key is overwritten.
        schedulerManager.getScheduler().addJob(jobDetail, true);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.quatatec.turningtool.logic.ExternalLogic#sendUndisclosedRecipientsMail(java.lang.String, java.lang.String,
     * java.util.List, java.lang.String, java.lang.String)
     */
    @Override
    public void sendUndisclosedRecipientsMail(String fromAddress, String fromPersonal, List<String> toAddresses,
            String subject, String content) throws MailSendingException {
        Transport transport = null;
        try {
            // Send directly through the SMTP host configured for Sakai's EmailService
            String smtpServer = ServerConfigurationService.getString("smtp@org.sakaiproject.email.api.EmailService");
            // The display name is encoded if it is not plain ASCII; an unsupported charset
            // surfaces as UnsupportedEncodingException.
            InternetAddress fromInternetAddress = new InternetAddress(fromAddress, fromPersonal);
            // The array is sized to the list; one bad address stops the whole send with
            // AddressException.
            InternetAddress[] tos = new InternetAddress[toAddresses.size()];
            int i = 0;
            StringBuffer toBuffer = new StringBuffer();
            for (String toAddress : toAddresses) {
                if (toBuffer.length() > 0)
                    toBuffer.append(",");
                toBuffer.append(toAddress);
                // Recipients go only to the SMTP envelope, never into a To header, so no recipient
                // sees the others.
                tos[i++] = new InternetAddress(toAddress);
            }
            Properties props = new Properties();
            props.put("mail.smtp.host", smtpServer);
            // With partial sending, valid recipients still get the mail when some addresses are
            // refused.
            props.put("mail.smtp.sendpartial", "true");
            javax.mail.Session mailSession = javax.mail.Session.getInstance(props, null);
            SMTPMessage mailMessage = new SMTPMessage(mailSession);

            mailMessage.setFrom(fromInternetAddress);
            mailMessage.setSendPartial(true);
            // UTF-8 Q-encoding lets non-ASCII subjects survive mail headers.
            mailMessage.setSubject(MimeUtility.encodeText(subject, "UTF-8", "Q"));

            // create the email body
            MimeBodyPart textPart = new MimeBodyPart();
            // The content is sent as HTML in UTF-8.
            textPart.setContent(content, "text/html; charset=UTF-8");
            Multipart mp = new MimeMultipart();
            mp.addBodyPart(textPart);
            mailMessage.setContent(mp);
            transport = mailSession.getTransport("smtp");
            // Headers are rebuilt before sending so they match the content set above.
            mailMessage.saveChanges();
            transport.connect();
            transport.sendMessage(mailMessage, tos);
        } catch (AddressException e) {
            throw new MailSendingException("Exception thrown while building the to address list", e);
        } catch (UnsupportedEncodingException e) {
            throw new MailSendingException("Exception thrown while building the from or undisclosed to address", e);
        } catch (SendFailedException e) {
            // failed recipients are only logged
            log.error(e);
        } catch (MessagingException e) {
            // SendFailedException is a MessagingException, so its catch must stay above this one;
            // refused recipients are only logged, and the method returns normally.
            throw new MailSendingException("Exception thrown while sending message", e);

        } finally {
            if (transport != null) {
                try {
                    // A failure while closing is logged and does not replace the outcome of the
                    // send.
                    transport.close();
                } catch (MessagingException e) {
                    log.error(e);
                }
            }
        }
    }

    /**
     * This method returns the portal URL of the Turning Technologies Tool page in the given site.
     * 
     * @param siteId
     *            the sakai instance site id.
     * @return The URL of the tool page, or null if the site was not found or lacks the tool.
     */
    @Override
    public String getPortalPageUrl(String siteId) {
        String result = null;

        try {
            Site site = siteService.getSite(siteId);
            ToolConfiguration siteTool = site.getToolForCommonId("sakai.turningtool");
            if (siteTool != null) {
                // Built as portal URL + "/site/" + site id + "/page/" + page id.
                result = ServerConfigurationService.getPortalUrl() + "/site/" + site.getId() + "/page/"
                        + siteTool.getPageId();
            }
        } catch (IdUnusedException e) {
            log.error("No Site matching the Site ID " + siteId + " was found");
        }

        return result;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.quatatec.turningtool.logic.ExternalLogic#isAdminUserSite(java.lang.String)
     */
    @Override
    public boolean isAdminUserSite(String siteId) {
        // Compares with the user site of the user whose id is "admin".
        return siteService.getUserSiteId("admin").equals(siteId);
    }

    /**
     * This method checks whether the given user has all the tool's instructor permissions in the given location.
     * 
     * @param userId
     *            of the current user
     * @param locationId
     *            given site's id.
     * @return true/false
     */
    public boolean isCurrentUserHasInstructorPrivileges(String userId, String locationId) {
        // The same seven checks as isCurrentUserHasInstructorPrivileges, for any user and
        // location.
        boolean result = false;
        if (isUserAllowedInLocation(userId, "turningtool.course.view.all", locationId)
                && isUserAllowedInLocation(userId, "turningtool.roster.view.all", locationId)
                && isUserAllowedInLocation(userId, "turningtool.deviceid.view.all", locationId)
                && isUserAllowedInLocation(userId, "turningtool.deviceid.write.any", locationId)
                && isUserAllowedInLocation(userId, "turningtool.grade.view.all", locationId)
                && isUserAllowedInLocation(userId, "turningtool.grade.write.any", locationId)
                && isUserAllowedInLocation(userId, "gradebook.gradeAll", locationId))
            result = true;
        return result;
    }

    /**
     * Tests if the given user is a non admin student in the given location.
     * 
     * @param currentUser
     *            the user id
     * @param locationId
     *            the location id
     * @return whether the user is a student
     */
    public boolean isStudentUser(String currentUser, String locationId) {
        // As with isStudentUser, a non-admin who may update the site passes through the site.upd
        // fallback.
        return !isUserAdmin(currentUser)
                && isUserAllowedInLocation(currentUser, "section.role.student", locationId);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.quatatec.turningtool.logic.ExternalLogic#updateGradebookColumnScore(java.lang.String, java.util.Map, double, boolean)
     */
    @Override
    public void updateGradebookColumnScore(String assignmentTitle, Map<String, String> userScores, double maxPoints,
            boolean override) throws GradeException {
        try {
            // All scores go in one call as the given strings, keyed as in the map.
            gradebookExternalAssessmentService.updateExternalAssessmentScoresString(getCurrentLocationId(),
                    assignmentTitle, userScores);
        } catch (GradebookNotFoundException e) {
            throw new GradebookDoesNotExistException("No gradebook has been defined for the site \""
                    + getCurrentLocationId() + "\"");
        } catch (AssessmentNotFoundException e) {
            throw new GradebookItemDoesNotExistException("The gradebook item \"" + assignmentTitle
                    + "\" does not exist for the course \"" + getCurrentLocationId() + "\"");
        }
    }

    /**
     * This method sets each user's score for the given gradebook item.
     * 
     * @param assignmentTitle
     *            gradebook items to be modified.
     * @param userScores
     *            Map of users to be changed
     * @param maxPoints
     *            Max point for the assignment.
     * @param override
     *            if true then override allowed else its not.
     */
    @Override
    public void updateSakaiGradebookUserScore(String assignmentTitle, Map<String, String> userScores, double maxPoints,
            boolean override) throws GradeException {
        try {
            // One call per user; a failure stops the loop, and scores already written stay
            // written.
            Iterator<Map.Entry<String, String>> iterator = userScores.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> userScore = iterator.next();
                gradebookService.setAssignmentScoreString(getCurrentLocationId(), assignmentTitle, userScore.getKey(),
                        userScore.getValue(), "TurningTechnologies Sakai Integration");
            }
        } catch (GradebookNotFoundException e) {
            throw new GradebookDoesNotExistException("No gradebook has been defined for the site \""
                    + getCurrentLocationId() + "\"");
        } catch (AssessmentNotFoundException e) {
            throw new GradebookItemDoesNotExistException("The gradebook item \"" + assignmentTitle
                    + "\" does not exist for the course \"" + getCurrentLocationId() + "\"");
        }
    }

    /**
     * This method gets the user for the given id.
     * 
     * @return the User for the id given
     * @throws UserNotDefinedException
     *             when the user info is not valid
     */
    @Override
    public User getUserByEid(String userId) throws UserNotDefinedException {
        // Looks the user up with getUser, by internal user id.
        return userDirectoryService.getUser(userId);
    }

    /**
     * This method gets the Portal Url.
     * 
     * @return portal URL
     */
    @Override
    public String getPortalUrl() {
        return ServerConfigurationService.getPortalUrl();
    }

}
