package com.quatatec.turningtool.ws;

import com.quatatec.turningtool.exception.AuthenticationException;
import com.quatatec.turningtool.exception.SiteConnectException;
import com.quatatec.turningtool.model.FunctionalCapability;
import com.quatatec.turningtool.ws.dto.FunctionalCapabilityDto;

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
 * Web services to tell consumers which functions are available via the Turning Tool.
 * 
 *
 */
@WebService(
		name="FunctionalCapabilityWS", 
		targetNamespace = "http://ws.turningtool.quatatec.com/functions",
		serviceName="FunctionalCapabilityService")
public class FunctionalCapabilityWS extends AbstractWS {
	@Resource
	WebServiceContext context;
	
	private static final Log LOG = LogFactory.getLog(FunctionalCapabilityWS.class);
	
    /**
     * Needs no credentials and passes the CAS login URL straight through from the logic layer.
     */
    @WebMethod
    public String getAlternateLoginUrl() {
    	return getTurningToolLogic().getCasLoginUrl();
    }
    
    /**
     * Needs no credentials and passes the CAS logout URL straight through from the logic layer.
     */
    @WebMethod
    public String getAlternateLogoutUrl() {
    	return getTurningToolLogic().getCasLogoutUrl();
    }
    
    
    /**
     * Lists the functional capabilities of the Turning Tool for an authenticated caller.
     * 
     * @param encryptedUserId the encrypted Sakai user ID of the authenticating user
     * @param encryptedPassword the encrypted password of the authenticating user
     * @return a List of DTOs describing the available capabilities
     */
    @WebMethod
    public List<FunctionalCapabilityDto> getFunctionalCapabilities(@WebParam(name="encryptedUserId") String encryptedUserId, @WebParam(name="encryptedPassword") String encryptedPassword)
        throws AuthenticationException {
    	
    	try {
	    	String currentSessionId = wsLogin(encryptedUserId, encryptedPassword, null, context, LOG);
	    	if(currentSessionId == null) {
	    		throw new AuthenticationException("Session creation failed.");
	    	}
	    	
	    	List<FunctionalCapabilityDto> result = new ArrayList<FunctionalCapabilityDto>();
	    	
	    	List<FunctionalCapability> capabilities = getTurningToolLogic().getFunctionalCapabilities();
	    	
	    	for(FunctionalCapability capability : capabilities) {
	    		result.add(new FunctionalCapabilityDto(capability));
	    	}
	    	
	    	// Logout happens here, after the capability list has been built and before it is
	    	// returned.
	    	wsLogout(currentSessionId, LOG);
	    	
	        return result;
    	} catch (SiteConnectException e) {
    		// This should never happen.
    		return null;
    	}
    }

}
