package com.quatatec.turningtool.ws;

import com.quatatec.turningtool.exception.WSException;
import com.quatatec.turningtool.model.CourseSiteView;
import com.quatatec.turningtool.model.ServiceManager;
import com.quatatec.turningtool.model.ServiceManagerImpl;
import com.quatatec.turningtool.util.ResponseMapper;
import com.quatatec.turningtool.ws.dto.CourseParticipantDto;
import com.quatatec.turningtool.ws.dto.InstituteDto;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;
import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;
import javax.xml.ws.WebServiceContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Web Service for Phoenix apps.
 */
@WebService(
        name = "PhoenixWS",
        targetNamespace = "http://ws.turningtool.quatatec.com/phoenix",
        serviceName = "PhoenixService")
public class PhoenixWS extends AbstractWS {

    @Resource
    WebServiceContext context;

    private static final Log LOG = LogFactory.getLog(PhoenixWS.class);
    /**
     * Held in an instance field and replaced on every call, so its value is shared by any requests
     * that use the same service instance at the same time.
     */
    private ServiceManager serviceManager = null;

    /**
     * Authenticates user.
     * @param userId sakai username
     * @param password sakai password
     * @return the authentication response
     */
    @WebMethod
    public String authenticateUser(@WebParam(name = "userId")
    String userId, @WebParam(name = "password")
    String password) {
        // A new manager is created on each request rather than reused.
        serviceManager = new ServiceManagerImpl();
        WSException exception = null;
        // Stays false if authentication throws; the mapper receives both the flag and the
        // exception to build the response.
        boolean isAuthenticated = false;
        try {
            isAuthenticated = serviceManager.authenticateUser(userId, password, context, LOG);
        } catch (WSException ex) {
            exception = ex;
        }
        // Every outcome, including failures, comes back as a string response; WSException never
        // reaches the caller as a fault.
        return ResponseMapper.getAuthenticationResponse(isAuthenticated, exception);
    }

    /**
     * Fetches institution list.
     * @param userId sakai username
     * @param password sakai password
     * @return the institution list response
     */
    @WebMethod
    public String getInstitutionList(@WebParam(name = "userId")
    String userId, @WebParam(name = "password")
    String password) {
        serviceManager = new ServiceManagerImpl();
        WSException exception = null;
        // Starts as an empty list so the mapper never gets null when the lookup throws.
        List<InstituteDto> institutionList = new ArrayList<InstituteDto>();
        try {
            institutionList = serviceManager.getInstitutionList(userId, password, context, LOG);
        } catch (WSException ex) {
            exception = ex;
        }
        return ResponseMapper.getInstitutionListResponse(institutionList, exception);
    }

    /**
     * Fetches course list.
     * @param userId sakai username
     * @param password sakai password
     * @return the course list response
     */
    @WebMethod
    public String getCourseList(@WebParam(name = "userId")
    String userId, @WebParam(name = "password")
    String password) {
        serviceManager = new ServiceManagerImpl();
        WSException exception = null;
        // Starts empty so a failed lookup still gives the mapper a list alongside the exception.
        List<CourseSiteView> courseList = new ArrayList<CourseSiteView>();
        try {
            courseList = serviceManager.getCourseList(userId, password, context, LOG);
        } catch (WSException ex) {
            exception = ex;
        }
        return ResponseMapper.getCourseListResponse(courseList, exception);
    }

    /**
     * Fetches participant list.
     * @param userId sakai username
     * @param password sakai password
     * @param courseId course id
     * @return the participant list response
     */
    @WebMethod
    public String getParticipantList(@WebParam(name = "userId")
    String userId, @WebParam(name = "password")
    String password, @WebParam(name = "courseId")
            String courseId) {
        serviceManager = new ServiceManagerImpl();
        WSException exception = null;
        // Starts empty so a failed lookup still gives the mapper a list alongside the exception.
        List<CourseParticipantDto> participantList = new ArrayList<CourseParticipantDto>();
        try {
            participantList = serviceManager.getParticipantList(userId, password, courseId, context, LOG);
        } catch (WSException ex) {
            exception = ex;
        }
        return ResponseMapper.getParticipantListResponse(participantList, exception);
    }

    /**
     * Exports grades.
     * @param userId sakai username
     * @param password sakai password
     * @param xml grades to export, as xml
     * @return the grade export response
     */
    @WebMethod
    public String exportGrade(@WebParam(name = "userId")
    String userId, @WebParam(name = "password")
    String password, @WebParam(name = "xml")
            String xml) {
        serviceManager = new ServiceManagerImpl();
        WSException exception = null;
        // False unless exportGrade completes and reports success.
        boolean isGradeExported = false;
        try {
            isGradeExported = serviceManager.exportGrade(userId, password, xml, context, LOG);
        } catch (WSException ex) {
            exception = ex;
        }
        return ResponseMapper.exportGradeResponse(isGradeExported, exception);
    }
}
