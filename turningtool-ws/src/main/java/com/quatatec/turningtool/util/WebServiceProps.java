/*
 * Holds the web service user name, password and institute name in static fields, so every
 * instance, including the one getInstance hands out, reads and writes the same values.
 */
package com.quatatec.turningtool.util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WebServiceProps {
	
	private static Log logger = LogFactory.getLog(WebServiceProps.class);
	
	private static WebServiceProps _webServiceProps = null;
    private static String userName;
    private static String password;
    private static String instituteName;
    
    public void setUserName(String userName) {
        WebServiceProps.userName = userName;
    }

    public String getUserName() {
        return WebServiceProps.userName;
    }

    public void setPassword(String password){
        WebServiceProps.password = password;
    }
    
    public void setInstituteName(String instituteName){
    	logger.info("setInstituteName : " + instituteName);
        WebServiceProps.instituteName = instituteName;    	
    }

    public String getInstituteName(){
        return WebServiceProps.instituteName;

    }

    public String getPassword(){
        return WebServiceProps.password;
    }
	
    /**
     * The instance is created on the first call and reused afterwards; because the state is
     * static, it only gives callers a shared access point.
     */
    public static WebServiceProps getInstance(){
        if(_webServiceProps == null){
            _webServiceProps = new WebServiceProps();
        }
        
        return _webServiceProps;
    }
}
