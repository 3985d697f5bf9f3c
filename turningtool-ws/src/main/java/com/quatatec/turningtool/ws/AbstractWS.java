package com.quatatec.turningtool.ws;

import com.quatatec.turningtool.exception.AuthenticationException;
import com.quatatec.turningtool.exception.EncryptionException;
import com.quatatec.turningtool.exception.SiteConnectException;
import com.quatatec.turningtool.logic.AESEncryptionManager;
import com.quatatec.turningtool.logic.ExternalLogic;
import com.quatatec.turningtool.logic.TurningToolLogic;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.handler.MessageContext;

import org.apache.commons.logging.Log;
import org.sakaiproject.component.cover.ComponentManager;
import org.sakaiproject.user.api.UserNotDefinedException;

/**
 * Base web services class, providing lazy access to the Turning Tool business logic, Sakai external logic and the
 * encryption manager, plus helpers to log a caller in and out for the duration of a web service call.
 */
public abstract class AbstractWS {
	
	/**
	 * Passed as the login source to both doUserLogin and getSessionId.
	 */
	private static final String WS_LOGIN_SOURCE = "TurningPoint Tool On-Demand Webservices";
	
	/**
	 * Filled in lazily by the synchronized getters below and cached per instance.
	 */
	private TurningToolLogic logic = null;
    private ExternalLogic externalLogic = null;    
    private AESEncryptionManager encryptionManager = null;

    /**
     * Internal getter for Turning Tool logic, to ensure that it gets instantiated when accessed for thre first time.
     * 
     * @return the instance of the Turning Tool business logic
     */
    protected synchronized TurningToolLogic getTurningToolLogic() {
        if (logic == null) {
            logic = ComponentManager.get(TurningToolLogic.class);
        }
        return logic;
    }

    /**
     * Internal getter for external logic, to ensure that it gets instantiated when accessed for the first time.
     * 
     * @return the instance of the external logic
     */
    protected synchronized ExternalLogic getExternalLogic() {
        if (externalLogic == null) {
            externalLogic = ComponentManager.get(ExternalLogic.class);
        }
        return externalLogic;
    }
    
    /**
     * Returns the AES encryption manager object, to make sure it is instantiated properly.
     * @return the instance of the AES encryption manager
     */
    protected synchronized AESEncryptionManager getEncryptionManager() {
        if (encryptionManager == null) {
            encryptionManager = ComponentManager.get(AESEncryptionManager.class);
        }
        return encryptionManager;
    }

    /**
     * Returns the remote IP address for the request, as we know it via the JAX-WS Web Service Context. Because
     * of how JAX-WS works, it is not a typical servlet, but we can access the request information all the same.
     * 
     * @param context the injected web service context
     * @return the IP address of the caller
     */
    protected synchronized String getRequestAddress(WebServiceContext context) {
        MessageContext messageContext = context.getMessageContext();
        HttpServletRequest request = ((HttpServletRequest) messageContext.get(MessageContext.SERVLET_REQUEST));
        return request.getRemoteAddr();
    }
    
    /**
     * Logs in the caller, given the specified credentials, or throws an AuthenticationException if credentials are invalid.
     * It also decrypts the credentials before checks them against Sakai's credentials. 
     * 
     * If a site ID is included, the algorithm attempts to connect the user to that site.
     * 
     * If successful, it creates a session for the caller, and then returns the session ID. This session should be checked
     * on every method in the web service, and terminated at the end of that method.
     * 
     * @param encryptedUserId the encrypted Sakai user id of the caller logging in
     * @param encryptedPassword the encrypted password of the caller logging in
     * @param siteId a site ID that the caller is trying to connect to (OPTIONAL)
     * @param context the injected context for the web service
     * @param logger the Log object to use to log fatal errors.
     * @return the session id of the created session
     * @throws AuthenticationException if the credentials are missing, cannot be decrypted or are invalid
     * @throws SiteConnectException if connecting to the given site fails
     */
    protected String wsLogin(String encryptedUserId, String encryptedPassword, String siteId, WebServiceContext context, Log logger) 
    throws AuthenticationException, SiteConnectException {
    	String result = null;
    	String userId = null;
    	String password = null;
    	// The user id is checked before the password, so a call missing both gets the user id
    	// message.
    	if(encryptedUserId != null && encryptedUserId.length() != 0) {
    		if(encryptedPassword != null && encryptedPassword.length() != 0) {
    			try {
    				userId = getEncryptionManager().decodeAndDecrypt(encryptedUserId);
    				password = getEncryptionManager().decodeAndDecrypt(encryptedPassword);
			        // First, try a regular Sakai login
			        result = getExternalLogic().doUserLogin(userId, password, getRequestAddress(context), WS_LOGIN_SOURCE);    				
    			} catch (EncryptionException e) {
    				logger.fatal("EncryptionException thrown when trying to decode credentials for Turning Tool Web Services", e);
    				throw new AuthenticationException(e.getMessage());
    			} catch (AuthenticationException e) {
    				// Regular login failed; fall back to the Turning Tool's own authentication.
    				boolean isAuthenticated = getTurningToolLogic().authenticateUser(userId, password);
    				try {
    					if(isAuthenticated) {
    						// Create a session for the already authenticated user.
    						result = getExternalLogic().getSessionId(userId, getRequestAddress(context), WS_LOGIN_SOURCE);
    					} else {
    						logger.fatal("AuthenticationException thrown trying to authenticate for Turning Tool Web Services", e);
    						throw e;
    					}
    				} catch (UserNotDefinedException e1) {
    					logger.fatal("UserNotDefinedException thrown trying to authenticate for Turning Tool Web Services", e);
    					throw e;
    				}
    			}
    			// See if we need to connect to a site.
    			if (siteId != null) {
    				MessageContext messageContext = context.getMessageContext();
			        HttpServletRequest request = ((HttpServletRequest) messageContext.get(MessageContext.SERVLET_REQUEST));
			        HttpServletResponse response = ((HttpServletResponse) messageContext.get(MessageContext.SERVLET_RESPONSE));
    				// Here, let's try to potentially connect to a site
			        try {
			        	getExternalLogic().connectToSite(request, response, siteId);
			        } catch (SiteConnectException e) {
			        	logger.fatal("Problem connecting to site with id: " + siteId, e);
			        	wsLogout(result, logger);
			        	throw e;
			        }				
    			}
    		} else {
    			throw new AuthenticationException("You must provide an encrypted password to authenticate");
    		}
    	} else {
    		throw new AuthenticationException("You must provide an encrypted User ID to authenticate");
    	}
    	return result;    	
    }
    
    /**
     * Cleanup method for the authenticated user; typically run right before a return.
     * 
     * @param sessionId the session ID to expire/invalidate
     * @param logger the Log object to use to log error messages if we need to.
     * @throws AuthenticationException if logging out fails
     */
    protected void wsLogout(String sessionId, Log logger) throws AuthenticationException {
    	    	
    	// A null or empty id is only logged, and logout is still attempted with it.
    	if(sessionId == null || sessionId.length() == 0) {
    		logger.error("NULL session ID passed to wsLogout");
    	}
        try {
			// Uses the field directly, so wsLogin must have run on this instance first; its
			// getExternalLogic call fills the field.
			externalLogic.doUserLogout(sessionId);
		} catch (InterruptedException e) {
			logger.error("InterruptedException thrown during sleep of logging out; session may still be active.");
		}
    } 
 
}
