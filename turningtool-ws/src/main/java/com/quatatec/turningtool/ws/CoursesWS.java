package com.quatatec.turningtool.ws;

import com.quatatec.turningtool.exception.AuthenticationException;
import com.quatatec.turningtool.exception.CourseException;
import com.quatatec.turningtool.exception.SiteConnectException;
import com.quatatec.turningtool.model.CourseParticipant;
import com.quatatec.turningtool.model.CourseSiteView;
import com.quatatec.turningtool.ws.dto.CourseParticipantDto;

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
 * Web services interface exposing course info and course rosters.
 *
 */
@WebService(
		name="CoursesWS", 
		targetNamespace = "http://ws.turningtool.quatatec.com/courses",
		serviceName="CoursesService")
public class CoursesWS extends AbstractWS {
	/**
	 * Injected by the JAX-WS container for each request; wsLogin reads the servlet request and
	 * response from it.
	 */
	@Resource
	WebServiceContext context;
	
	private static final Log LOG = LogFactory.getLog(CoursesWS.class);
	
    
    /**
     * Returns a List of CourseSiteView objects which correspond to all the sites which the current user is integrated against and is the instructor for.
     * 
     * @return list of course views for integrated sites the user is instructor on
     */
    @WebMethod
    public List<CourseSiteView> getTaughtCourses(@WebParam(name="encryptedUserId") String encryptedUserId, @WebParam(name="encryptedPassword") String encryptedPassword)
        throws AuthenticationException, CourseException {
    	// Declared outside the try so that finally can log the session out.
    	String currentSessionId = null;
    	try {
	    	currentSessionId = wsLogin(encryptedUserId, encryptedPassword, null, context, LOG);
	    	// A null id is reported as an authentication failure. The finally block then skips
	    	// logout because there is no session.
	    	if(currentSessionId == null) {
	    		throw new AuthenticationException("Session creation failed.");
	    	}
	        return getTurningToolLogic().getCurrentUserIntegratedCoursesTaught();
    	} catch (SiteConnectException e) {
    		// This should never happen.
    		return null;
    	} finally {
    		if(currentSessionId != null) {
    			wsLogout(currentSessionId, LOG);
    		}
    	}    	
    }
    
    /**
     * Gets the TurningPoint roster of a course site.
     * 
     * @param encryptedUserId the encrypted Sakai user ID of the authenticating user
     * @param encryptedPassword the password for the authenticating user
     * @param siteId the ID of the site to get a roster for
     * @return a List of DTOs representing the course participants in the site
     * @throws AuthenticationException if things go sideways during authentication
     * @throws SiteConnectException if we can't connect to the site in the process of trying to get the roster
     * @throws CourseException if the roster of the site cannot be retrieved
     */
    @WebMethod
    public List<CourseParticipantDto> getClassRoster(@WebParam(name="encryptedUserId") String encryptedUserId, @WebParam(name="encryptedPassword") String encryptedPassword, @WebParam(name="siteId") String siteId)
        throws AuthenticationException, SiteConnectException, CourseException {
    	
    	String currentSessionId = null;
    	
    	try {
	    	// Passing siteId connects the caller to the site before the roster is read.
	    	currentSessionId = wsLogin(encryptedUserId, encryptedPassword, siteId, context, LOG);
	    	if(currentSessionId == null) {
	    		throw new AuthenticationException("Session creation failed.");
	    	}
	    	List<CourseParticipantDto> participants = new ArrayList<CourseParticipantDto>();
	    	// Each participant is wrapped in a DTO for the SOAP response.
	    	for (CourseParticipant participant: getTurningToolLogic().getTurningPointRoster(siteId)) {
	    		participants.add(new CourseParticipantDto(participant));
	    	}
	    	return participants;
    	} finally {
    		// Logout runs even when roster retrieval throws, so no session outlives the call.
    		if(currentSessionId != null) {
    			wsLogout(currentSessionId, LOG);
    		}
    	}
    	
    }
    
    
    
}
