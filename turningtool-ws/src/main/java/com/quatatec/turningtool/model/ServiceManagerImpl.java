/*
 * Implements the SOAP operations, each following the same pattern: encrypt the caller's user id
 * and password, open a session with wsLogin from the base class, do the work through
 * getTurningToolLogic or getExternalLogic, then call wsLogout in a finally block whenever a
 * session id was obtained. Checked exceptions from encryption, login, site connection, course and
 * grade logic are turned into WSException with the matching WSFault, so clients see a single error
 * type. If logout fails, the WSException thrown from finally replaces whatever result or exception
 * the method was already producing.
 */
package com.quatatec.turningtool.model;

import com.quatatec.turningtool.exception.AuthenticationException;
import com.quatatec.turningtool.exception.CourseException;
import com.quatatec.turningtool.exception.EncryptionException;
import com.quatatec.turningtool.exception.GradeException;
import com.quatatec.turningtool.exception.SiteConnectException;
import com.quatatec.turningtool.exception.WSException;
import com.quatatec.turningtool.exception.WSFault;
import com.quatatec.turningtool.util.DeviceComparator;
import com.quatatec.turningtool.util.ResponseMapper;
import com.quatatec.turningtool.util.WebServiceProps;
import com.quatatec.turningtool.ws.AbstractWS;
import com.quatatec.turningtool.ws.dto.CourseParticipantDto;
import com.quatatec.turningtool.ws.dto.InstituteDto;
import com.quatatec.turningtool.ws.dto.SessionGradeDto;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.xml.ws.WebServiceContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * <code>ServiceManagerImpl</code> - the implementation class for all soap web services.
 *
 */
public class ServiceManagerImpl extends AbstractWS implements ServiceManager {

    /**
     * Returns true only when wsLogin yields a non-null session id; an AuthenticationException from
     * login gives false instead of a fault. The session is logged out straight away, so the call
     * only checks the credentials.
     */
    @SuppressWarnings(value = "REC_CATCH_EXCEPTION")
    public boolean authenticateUser(String userIdStr,
            String passwordStr,
            WebServiceContext webServiceContext,
            Log logger) throws WSException {
        // Declared outside the try so that the finally block can tell whether a session was opened
        // and needs to be closed.
        String currentSessionId = null;
        try {
            final String encryptedUserId = getEncryptedUserId(userIdStr);
            final String encryptedPassword = getEncryptedPassword(passwordStr);
            // No course id is passed here, unlike getParticipantList and exportGrade, which both
            // log in with a course.
            currentSessionId = wsLogin(encryptedUserId, encryptedPassword, null, webServiceContext, logger);

            if (currentSessionId != null) {
                return true;
            }
            
            return false;
            
            
        } catch (EncryptionException e) {
           throw new WSException(WSFault.EncryptionException, e.getMessage());
        } catch (AuthenticationException e) {
            return false;
        } catch (SiteConnectException e) {
            throw new WSException(WSFault.SiteConnectException, e.getMessage());
         }finally {
            // Runs after the return at 217 or 220 has been chosen; if logout throws, its
            // WSException takes the place of that return value.
            if (currentSessionId != null) {
                try {
                    wsLogout(currentSessionId, logger);
                } catch (AuthenticationException e) {
                    throw new WSException(WSFault.AuthenticationException, e.getMessage());
                } 
            } 
        }
    }
    
    /**
     * The login only checks the credentials; the returned list always holds exactly one institute
     * built from WebServiceProps, whoever the user is.
     */
    public List<InstituteDto> getInstitutionList(String userIdStr,
            String passwordStr,
            WebServiceContext webServiceContext,
            Log logger) throws WSException {
        String currentSessionId = null;
        ArrayList<InstituteDto> instituteDtoList = new ArrayList<InstituteDto>();
        try {
            
            final String encryptedUserId = getEncryptedUserId(userIdStr);
            final String encryptedPassword = getEncryptedPassword(passwordStr);
            currentSessionId = wsLogin(encryptedUserId, encryptedPassword, null, webServiceContext, logger);

            if (currentSessionId == null) {
                // Thrown directly with its fault, unlike getCourseList, which throws an
                // AuthenticationException and lets the catch below wrap it.
                throw new WSException(WSFault.AuthenticationException, "Current Session is null");
            } 
            
            /* Returning list of institution with one institution                           */
            /* instituteName is read from the web service properties                        */
            InstituteDto instituteDto = new InstituteDto();
            // The institute name from the properties serves as both the id and the display name.
            instituteDto.setInstitutionId(WebServiceProps.getInstance().getInstituteName());
            instituteDto.setInstitutionName(WebServiceProps.getInstance().getInstituteName());
            instituteDtoList.add(instituteDto);
            return instituteDtoList;
        } catch (EncryptionException e) {
            throw new WSException(WSFault.EncryptionException, e.getMessage());
        } catch (AuthenticationException e) {
            throw new WSException(WSFault.AuthenticationException, e.getMessage());
        } catch (SiteConnectException e) {
            throw new WSException(WSFault.SiteConnectException, e.getMessage());
        } finally {
            if (currentSessionId != null) {
                try {
                    wsLogout(currentSessionId, logger);
                } catch (AuthenticationException e) {
                    throw new WSException(WSFault.AuthenticationException, e.getMessage());
                } 
            } 
        }
    }
    
    public List<CourseSiteView> getCourseList(String userIdStr,
            String passwordStr,
            WebServiceContext webServiceContext,
            Log logger) throws WSException {
        String currentSessionId = null;
        
        try {
            final String encryptedUserId = getEncryptedUserId(userIdStr);
            final String encryptedPassword = getEncryptedPassword(passwordStr);
            currentSessionId = wsLogin(encryptedUserId, encryptedPassword, null, webServiceContext, logger);
            
            if (currentSessionId == null) {
                // Thrown as a checked AuthenticationException so that the catch at 300 wraps it
                // with the AuthenticationException fault and this message.
                throw new AuthenticationException("Session creation failed.");
            }
            
            // The list is computed before the finally block runs, so logout happens only after the
            // courses have been fetched within the open session.
            return getTurningToolLogic().getCurrentUserIntegratedCoursesTaught();
        } catch (EncryptionException e) {
            throw new WSException(WSFault.EncryptionException, e.getMessage());
         } catch (SiteConnectException e) {
             throw new WSException(WSFault.SiteConnectException, e.getMessage());
          } catch (AuthenticationException e) {
            throw new WSException(WSFault.AuthenticationException, e.getMessage());
        } catch (CourseException e) {
            throw new WSException(WSFault.CourseException, e.getMessage());
        } finally {
            if (currentSessionId != null) {
                try {
                    wsLogout(currentSessionId, logger);
                } catch (AuthenticationException e) {
                    throw new WSException(WSFault.AuthenticationException, e.getMessage());
                } 
            } 
        }
    }

    /**
     * The courseId goes both to wsLogin and to the roster lookup, so the session is opened for
     * that course.
     */
    @SuppressWarnings(value = "all")
    public List<CourseParticipantDto> getParticipantList(String userId,
            String password,
            String courseId,
            WebServiceContext webServiceContext,
            Log logger) throws WSException {
        String currentSessionId = null;
        
        try {
            final String encryptedUserId = getEncryptedUserId(userId);
            final String encryptedPassword = getEncryptedPassword(password);
            currentSessionId = wsLogin(encryptedUserId, encryptedPassword, courseId, webServiceContext, logger);
            
            if (currentSessionId == null) {
                throw new WSException(WSFault.AuthenticationException, "Current Session is null");
            } else {
                List<CourseParticipantDto> participantList = new ArrayList<>();
                List<CourseParticipant> participants 
                    = getTurningToolLogic().getTurningPointRosterForAllDevice(courseId);
                // Each participant's device map is replaced by a sorted copy from DeviceComparator
                // before conversion, so the DTOs carry devices in sorted order; this changes the
                // CourseParticipant objects returned by the logic layer.
                for (CourseParticipant cs : participants) {
                    Map<String, DeviceIdMapping> deviceIdMap = cs.getDeviceMappingMap();
                    deviceIdMap = DeviceComparator.getSortedDeviceIdMap(deviceIdMap);
                    cs.setDeviceMappingMap(deviceIdMap);
                    participantList.add(new CourseParticipantDto(cs, true));
                }
                return participantList;
            }
        } catch (EncryptionException e) {
            throw new WSException(WSFault.EncryptionException, e.getMessage());
        } catch (SiteConnectException e) {
            throw new WSException(WSFault.SiteConnectException, e.getMessage());
        } catch (AuthenticationException e) {
            throw new WSException(WSFault.AuthenticationException, e.getMessage());
        } catch (CourseException e) {
            throw new WSException(WSFault.CourseException, e.getMessage());
         } finally {
            if (currentSessionId != null) {
                try {
                    wsLogout(currentSessionId, logger);
                } catch (AuthenticationException e) {
                    throw new WSException(WSFault.AuthenticationException, e.getMessage());
                } 
            } 
        }       
    }

    /**
     * Steps run in this order: encrypt credentials, validate and read the grade XML, check the
     * required fields, log in for the course, parse per-participant grades, create or update the
     * gradebook column, map each participant to a Sakai user id, then push all scores together.
     * The method either returns true or throws.
     */
    public boolean exportGrade(String userId,
            String password,
            String gradeDataXml,
            WebServiceContext webServiceContext,
            Log logger) throws WSException {
    	
    	// Stays 0 when the XML has no maxscore entry, and that 0 is then used for the column and
    	// the scores.
    	double maxScore = 0;
    	boolean isSuccess = false;
    	String courseId = null;
    	String gradeName = null;
    	String currentSessionId = null;
    	boolean validxml = false;
        try {
            String encryptedUserId = getEncryptedUserId(userId);
            String encryptedPassword = getEncryptedPassword(password);
            
            // validate the input xml                                                                               
            Hashtable<String, String> xmlData = ResponseMapper.validateExportGradeData(gradeDataXml);
            
            
            // Only an explicit validXml value that parses to false rejects the input; when the key
            // is absent, processing continues. For example "false" gives InvalidInput, while
            // "TRUE" is accepted because parseBoolean ignores case.
            if(xmlData.get("validXml") != null) {
            	
            	validxml = Boolean.parseBoolean(xmlData.get("validXml"));
              
            	if(!validxml)
            		
            		throw new WSException(WSFault.InvalidInput, "Invalid input");
            	
            }
            
            if(xmlData.get("courseId") != null) {
            	
            	courseId = xmlData.get("courseId");
            }
            
            if(xmlData.get("gradeName") != null) {
            	
            	gradeName = xmlData.get("gradeName");
            }
            if(xmlData.get("maxscore") != null) {
            	
            	// A non-numeric maxscore makes parseDouble throw NumberFormatException, which
            	// reaches the catch at 513 and is reported as an Unknown fault.
            	maxScore = Double.parseDouble(xmlData.get("maxscore"));
            }
            
            // courseId and gradeName are required; when either is missing the failure happens
            // before login, so the finally block has no session to close.
            if(courseId == null || gradeName == null) {
            	
            	throw new WSException(WSFault.InvalidInput, "Invalid input");
            	
            }
            
            // The courseId read from the XML, not a separate parameter, decides which course the
            // session is opened for.
            currentSessionId = wsLogin(encryptedUserId, encryptedPassword, courseId, webServiceContext, logger);
            
            if (currentSessionId == null) {
                
                throw new WSException(WSFault.AuthenticationException, "Current Session is null");
                
            } 
            
            // The same XML is parsed a second time for the per-participant grades; its keys are
            // used below as user eids.
            Hashtable<String, SessionGradeDto> partGradeData = ResponseMapper.getPartGradeData(gradeDataXml);
            
            Enumeration<String> individualGradeData = partGradeData.keys();
           
            // create the grade column for the course, or update it if it already exists
            try {
        
                // Any failure while defining the column is printed, logged and rethrown with its
                // original type, so the outer catches still sort it by kind.
                boolean isGradeAlreadyCreated = getExternalLogic().isGradebookColumnDefined(gradeName);
                
                
                
                // A column with this name is created when absent and otherwise updated, so
                // exporting the same grade name again overwrites its max score instead of failing.
                if (!isGradeAlreadyCreated) {

                    getExternalLogic().addSakaiGradebookColumn(gradeName, maxScore);
                  
                } else {

                    getExternalLogic().updateSakaiGradebookColumn(gradeName, maxScore);
                    
                }
            } catch (Exception e) {

                e.printStackTrace();
                logger.info(e);
                throw e;

            }
            
            // Collect scores keyed by the Sakai user id of each participant.
            Map<String, String> userScores = new HashMap<String, String>();

            while (individualGradeData.hasMoreElements()) {

                // Each key from the parsed grade data is treated as an eid and resolved within the
                // current location.
                String individualUserId = individualGradeData.nextElement();

                SessionGradeDto sessionGradeDto = partGradeData.get(individualUserId);

                String userIdByEid = getExternalLogic().getUserIdByUserEid(
                        getExternalLogic().getCurrentLocationId(), individualUserId);

                // Participants whose eid cannot be resolved to a user id are skipped without any
                // error, so their scores are dropped.
                if (userIdByEid != null) {

                    // Scores are passed as strings, for example 7.5 becomes "7.5" and 8 becomes
                    // "8.0".
                    userScores.put(userIdByEid, Double.toString(sessionGradeDto.getPointsEarned()));

                }

            }
            // All collected scores go to the logic layer in a single call, after the column
            // exists.
            getTurningToolLogic().updateSakaiUserScores(userScores, gradeName, maxScore, true, true);
            // Only reached when every step has succeeded; any failure leaves by an exception
            // instead of returning false.
            isSuccess = true;
            
        } catch (EncryptionException e) {
                       
            e.printStackTrace();
            logger.info(e);
            throw new WSException(WSFault.EncryptionException, e.getMessage());
        
        } catch (SiteConnectException e) {
         
            // Connection failures are wrapped without being printed or logged, unlike encryption
            // and grade failures.
            throw new WSException(WSFault.SiteConnectException, e.getMessage());
         
        } catch (AuthenticationException e) {
         
            throw new WSException(WSFault.AuthenticationException, e.getMessage());
        
        } catch (GradeException e) {
         
            e.printStackTrace();
            throw new WSException(WSFault.GradeException, e.getMessage());
            
        } catch (WSException e) {
        	
        	// Only UserDeviceMapping and InvalidInput keep their fault and message. Every other
        	// fault, including the AuthenticationException thrown at 415 for a null session, is
        	// reported as Unknown.
        	WSFault fault = e.getFault();
        	switch (fault) {
        	
        	case UserDeviceMapping: {
        		
        		throw new WSException (WSFault.UserDeviceMapping, e.getErrorMessage());
        	
        	}
        	case InvalidInput: {
        		
        		throw new WSException(WSFault.InvalidInput, e.getErrorMessage());
        		
        	}
        	default: {
        		
        		logger.error(e);
                // The full stack trace of the caught WSException is written into a string and
                // becomes the message of the Unknown fault.
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                throw new WSException(WSFault.Unknown, sw.toString());
        	}
        	}
        
        } catch (Exception e) {
        
            // Catches everything the earlier clauses do not, such as a NumberFormatException from
            // maxscore or a failure in the score update, and reports it as Unknown with the stack
            // trace as its message.
            logger.error(e);
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            throw new WSException(WSFault.Unknown, sw.toString());
        
        } finally {
        
            // Same logout rule as the other operations: a logout failure here replaces the fault
            // or result that was already on its way out.
            if (currentSessionId != null) {
                try {
                    wsLogout(currentSessionId, logger);
                } catch (AuthenticationException e) {
                    throw new WSException(WSFault.AuthenticationException, e.getMessage());
                } 
            } 
        }
        
        return isSuccess;
    }
    
    /**
     * <p>
     * Internal helper method to encrypt the user id. 
     * </p>
     * @param userId unencrypted user id
     * @return encrypted user id
     * @throws EncryptionException Exception caused due to Encryption failure.
     */
    private String getEncryptedUserId(String userId) throws EncryptionException {
        // The catch rethrows the exception unchanged, so this behaves like calling
        // encryptAndEncode directly; getEncryptedPassword uses the same encoder, so both
        // credentials are encoded the same way before wsLogin.
        try {
            return getEncryptionManager().encryptAndEncode(userId);
        } catch (EncryptionException exception) {
            throw exception;
        }
        
    }
    
    /**
     * <p>
     * Internal helper method to encrypt the password. 
     * </p>
     * @param password unencrypted password
     * @return encrypted password
     * @throws EncryptionException
     */
    private String getEncryptedPassword(String password) throws EncryptionException {
        try {
            return getEncryptionManager().encryptAndEncode(password);
        } catch (EncryptionException exception) {
            throw exception;
        }
        
    }
    
    private static Log log = LogFactory.getLog(ServiceManagerImpl.class);
}
