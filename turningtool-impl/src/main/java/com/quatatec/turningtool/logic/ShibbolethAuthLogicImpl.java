/*
 * Checks a user's credentials by driving a headless HtmlUnit browser through the LMS login, which
 * is expected to redirect to a Shibboleth identity provider. authenticateShibbolethUser derives
 * the login and logout URLs from the server URL and calls authenticateUser. authenticateUser
 * builds a fresh browser with initializeWebClient, finds the username field, password field and
 * submit control on the provider's form, and submits it. It reports success only when the browser
 * lands back on the LMS host. The webClient field is shared by these methods: it is rebuilt at the
 * start of each authenticateUser call and its windows are closed in its finally block.
 */
package com.quatatec.turningtool.logic;

import com.gargoylesoftware.htmlunit.BrowserVersion;
import com.gargoylesoftware.htmlunit.WebClient;
import com.gargoylesoftware.htmlunit.html.HtmlElement;
import com.gargoylesoftware.htmlunit.html.HtmlForm;
import com.gargoylesoftware.htmlunit.html.HtmlPage;
import com.gargoylesoftware.htmlunit.html.HtmlPasswordInput;
import com.gargoylesoftware.htmlunit.html.HtmlTextInput;

import java.net.URL;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Shibboleth Auth Helper 
 *
 */
public class ShibbolethAuthLogicImpl {

	private static Log log = LogFactory.getLog(ShibbolethAuthLogicImpl.class);
	
	public static final String userNameTxtFieldName="user";
	public static final String pwdtxtFieldType="password";
	public static final String submitFieldType="submit";
	public static final String typeTxtField="type";
	public static final String nameTxtField="name";
	private static final String submitButtonType="button";
	private static final String submitInputType="input";
	/**
	 * Appended to lmsServerURL to form both URLs; for example "X" gives login "X/portal/login" and
	 * logout "X/portal/logout".
	 */
	private static final String LOGIN_CONTAINER_PATH="/portal/login";
	private static final String LOGOUT_POSTFIX_URL="/portal/logout";
	/**
	 * Assigned by initializeWebClient, so authenticateUser must call that before any getPage.
	 */
	private WebClient webClient =null;

	/**
	 * 
	 * @param lmsServerURL - LMS server URL
	 * 
	 * @param userName - username of the user
	 * 
	 * @param password - password of the user
	 * 
	 * @return boolean
	 *            true if authentication success, else false
	 */
	public boolean authenticateShibbolethUser(String lmsServerURL, String userName, String password) {
		
		boolean isUserValidated = false;
		
		try{
			String shibLoginURL=lmsServerURL+LOGIN_CONTAINER_PATH;
			String shibLogoutURL=lmsServerURL+LOGOUT_POSTFIX_URL;
			           
			isUserValidated=authenticateUser(userName, password, lmsServerURL, shibLoginURL, shibLogoutURL);
			
		}catch(Exception e){
			
		}
		// Any exception from authenticateUser ends here as false, so callers cannot tell an error
		// from rejected credentials.
		return isUserValidated;
	}


	/**
	 * To initialize the web client with all the options which should be enabled
	 * @throws Exception
	 */
	private void initializeWebClient() throws Exception {	
		try{
			
			this.webClient= new WebClient(BrowserVersion.FIREFOX_17);
			this.webClient.getOptions().setUseInsecureSSL(false);
			// JavaScript and cookies stay enabled because login pages may rely on script, and the
			// session cookie must carry across the redirects.
			this.webClient.getOptions().setJavaScriptEnabled(true);		
			this.webClient.getOptions().setThrowExceptionOnFailingStatusCode(false);
			this.webClient.getOptions().setThrowExceptionOnScriptError(false);
			this.webClient.getOptions().setPrintContentOnFailingStatusCode(false);
			this.webClient.getOptions().setThrowExceptionOnScriptError(false);
			this.webClient.getOptions().setCssEnabled(false);		
			this.webClient.getCookieManager().setCookiesEnabled(true);
						
			}catch(Exception ex){
				throw ex;
			}
	}
	/**
	 * authenticateUser Validate user using shibboleth authentication
	 * 
	 * @param userName
	 * @param pwd
	 * @param lmsServerURL
	 * @param shibServerUrl
	 * @param shibLogoutUrl
	 * 
	 * @return boolean
	 *            true if authentication success, else false
	 * @throws Exception
	 */
	public boolean authenticateUser(String userName, String pwd, String lmsServerURL, String shibServerUrl, String shibLogoutUrl) throws Exception{
		
		// initialize the webclient
		initializeWebClient();
		try{
			HtmlPage resultPage=null;
			HtmlForm loginForm=null;
			HtmlElement submitButton=null;
			resultPage=this.webClient.getPage(lmsServerURL);
			// added to resolve shibboleth redirections
						
			URL lmsServerURI = new  URL(lmsServerURL);
						
			URL shibServerURI = new  URL(shibServerUrl);
			// shibServerUrl is built from lmsServerURL, so the hosts match; if the login path
			// still ends on that host, no redirect to an identity provider happened and the method
			// gives up.
			if (lmsServerURI.getHost().equalsIgnoreCase(resultPage.getUrl().getHost()) ){
				resultPage = this.webClient.getPage(shibServerUrl);
				if(shibServerURI.getHost().equalsIgnoreCase(resultPage.getUrl().getHost())){
					return false;
				}
			}
			// From here shibServerURI holds the identity provider page actually reached, which the
			// success check at the end compares against.
			shibServerURI = resultPage.getUrl();
			// Check if the form is present
			if(resultPage.getForms()!=null && !resultPage.getForms().isEmpty()){
				// Get the first form with a target attribute from the webpage
				Iterator formIterator= resultPage.getForms().iterator();
				// Stops at the first form with a non-null target attribute; if none has one,
				// loginForm is left as the last form iterated.
				while(formIterator.hasNext()){
					loginForm=(HtmlForm) formIterator.next();
					if(loginForm.getTargetAttribute() !=null){
						break;
					}
				}
				//find submit button 
				List<HtmlElement> buttonElements=loginForm.getHtmlElementsByTagName(submitButtonType);
				Iterator buttonIterator= buttonElements.iterator();
				// If no button has type "submit", submitButton keeps the last button; the input
				// fallback further down is used only when the form has no button elements at all.
				while(buttonIterator.hasNext()){
				 
					submitButton = (HtmlElement) buttonIterator.next();
					 
					if(submitButton.hasAttribute(typeTxtField) && submitButton.getAttribute(typeTxtField).equalsIgnoreCase(submitFieldType)){
						break;
					}
				}      
				HtmlTextInput userNameField=null;
				HtmlPasswordInput pwdField=null;
				List<HtmlElement> inputElements=loginForm.getHtmlElementsByTagName(submitInputType);
				// Fetch the Form elements
				if(inputElements !=null){
					Iterator inputIterator= inputElements.iterator();
					while(inputIterator.hasNext()){
							
						// if userid txt field
						HtmlElement inputText=(HtmlElement)inputIterator.next();
						// A text input counts as the username field when its name contains "user"
						// or "name", or its id contains "user" or "netid"; for example name
						// "j_username" matches.
						if(inputText.hasAttribute(typeTxtField) && inputText.getAttribute(typeTxtField).equalsIgnoreCase("text" ) &&
								inputText.hasAttribute(nameTxtField) && (inputText.getAttribute(nameTxtField).toLowerCase().contains("user") || inputText.getAttribute(nameTxtField).toLowerCase().contains("name")|| inputText.getAttribute("id").toLowerCase().contains("user") || inputText.getAttribute("id").toLowerCase().contains("netid")))
						{
							userNameField=(HtmlTextInput) inputText;
						}
														
						else if(inputText.hasAttribute(typeTxtField) && inputText.getAttribute(typeTxtField).equalsIgnoreCase(pwdtxtFieldType)){
							pwdField=(HtmlPasswordInput) inputText;
						}else if(submitButton==null && inputText.hasAttribute(typeTxtField) && inputText.getAttribute(typeTxtField).equalsIgnoreCase(submitFieldType)){
							submitButton=inputText;
						}		
					}
				} 
				if(userNameField !=null && pwdField!=null && submitButton !=null){		
					// set the entered username and password values
					userNameField.setValueAttribute(userName);
					pwdField.focus();
					pwdField.setValueAttribute(pwd);
					resultPage = submitButton.click();
					// check if login is success
					boolean isReadyState = resultPage.getReadyState().equalsIgnoreCase("complete");
						
					URL afterLoginURL = resultPage.getUrl();
						
					// Success needs a fully loaded page whose host differs from the identity
					// provider and equals the LMS host, meaning the provider accepted the
					// credentials and redirected back.
					if(isReadyState && !afterLoginURL.getHost().equalsIgnoreCase(shibServerURI.getHost()) && afterLoginURL.getHost().equalsIgnoreCase(lmsServerURI.getHost())){
						try{
							// Visits the logout URL to end the LMS session just opened; a failure
							// here still returns true because authentication already succeeded.
							this.webClient.getPage(shibLogoutUrl);
							return true;
						}catch(Exception ex){
							ex.printStackTrace();
							return true;
						}
					} 
					else{
						return false;
					}
				} 
				else{
					return false;
				}
			}
			else{
				return false;
			}
		}catch(Exception ex){
			ex.printStackTrace();
			return false;
		}
		finally{
			webClient.closeAllWindows();
		}
	}
}
