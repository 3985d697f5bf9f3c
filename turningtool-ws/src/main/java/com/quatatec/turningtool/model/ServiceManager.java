package com.quatatec.turningtool.model;

import com.quatatec.turningtool.exception.WSException;
import com.quatatec.turningtool.ws.dto.CourseParticipantDto;
import com.quatatec.turningtool.ws.dto.InstituteDto;

import java.util.List;

import javax.xml.ws.WebServiceContext;

import org.apache.commons.logging.Log;

/**
 * <code>ServiceManager</code> Turningpoint-Tool Soap web services interface.
 *
 */
public interface ServiceManager {
    
    /**
     * <p>
     * Service method to authenticate soap web  with username and password.
     * </p>
     * @param userIdStr userId
     * @param passwordStr password
     * @param webServiceContext
     * @param logger log object
     * @return authentication status
     */
    boolean authenticateUser(String userIdStr,
            String passwordStr,
            WebServiceContext webServiceContext,
            Log logger) throws WSException;
    
    /**
     * <p>
     * Return the list of institutes to which the user is associated with.
     * </p>
     * @param userIdStr userId
     * @param passwordStr password
     * @param webServiceContext
     * @param logger  the log object.
     * @return List<InstituteDto> instituteList 
     * @throws WSException exception caused
     */
    public List<InstituteDto> getInstitutionList(String userIdStr,
            String passwordStr,
            WebServiceContext webServiceContext,
            Log logger) throws WSException;
    
    /**
     * <p>
     * Soap Web service to get turningpoints enabled courses taught by user.
     * </p>
     * @param userIdStr the userId
     * @param passwordStr the password
     * @param webServiceContext
     * @param logger the log object
     * @return List<CourseSiteView> courseList
     * @throws WSException exception on error
     */
    List<CourseSiteView> getCourseList(String userIdStr,
            String passwordStr,
            WebServiceContext webServiceContext,
            Log logger) throws WSException;
    
    /**
     * <p>
     * Soap Web service to get Turningpoint Enabled course roster participant list with devices.
     * </p>
     * @param userId
     * @param password
     * @param courseId
     * @param webServiceContext
     * @param logger
     * @return
     * @throws WSException
     */
    @SuppressWarnings(value = "all")
    List<CourseParticipantDto> getParticipantList(String userId,
            String password,
            String courseId,
            WebServiceContext webServiceContext,
            Log logger) throws WSException;
    
    /**
     * <p>
     * Method to export course grade to Sakai.
     * </p>
     * @param userIdStr user id
     * @param passwordStr password
     * @param gradeDataXml grade xml.
     * @param webServiceContext the service context
     * @param logger log object
     * @return process status
     * @throws WSException exception thrown on error
     */
    boolean exportGrade(String userIdStr,
            String passwordStr,
            String gradeDataXml,
            WebServiceContext webServiceContext,
            Log logger) throws WSException;
}
