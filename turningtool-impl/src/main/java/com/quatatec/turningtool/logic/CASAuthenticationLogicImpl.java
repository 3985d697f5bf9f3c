package com.quatatec.turningtool.logic;

import com.gargoylesoftware.htmlunit.BrowserVersion;
import com.gargoylesoftware.htmlunit.WebClient;
import com.gargoylesoftware.htmlunit.html.HtmlElement;
import com.gargoylesoftware.htmlunit.html.HtmlForm;
import com.gargoylesoftware.htmlunit.html.HtmlPage;
import com.gargoylesoftware.htmlunit.html.HtmlPasswordInput;
import com.gargoylesoftware.htmlunit.html.HtmlTextInput;

import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CASAuthenticationLogicImpl{

	public static final String userNameTxtFieldName="user";
	public static final String pwdtxtFieldType="password";
	public static final String submitFieldType="submit";
	public static final String typeTxtField="type";
	public static final String nameTxtField="name";
	
	private static final String SERVICE_URL = "?service=";
	private static final String submitButtonType="button";
	private static final String submitInputType="input";
	
	private static final String CAS_LOGOUT_SUFFIX="/logout";
	private static final String CAS_LOGIN_SUFFIX="/login";
	
	private WebClient webClient =null;
	
	private String casLoginURL=null;
	private String casLogoutURL=null;
	private static Log log = LogFactory.getLog(CASAuthenticationLogicImpl.class);
	
	/**
	 * authenticateCASUser - Authenticate using Central Authentication Service(CAS) login configuration.
	 * 
	 * @param CAS_BASE_URL
	 * @param lmsServerURL
	 * @param userName
	 * @param password
	 * @return boolean
	 *            true if authentication success, else false
	 */
	public boolean authenticateCASUser(String CAS_BASE_URL, String lmsServerURL, String userName, String password) {
		boolean isUserValidated = false;
		try   {
		   
			// These URLs belong to this instance, which each authentication creates anew.
			casLoginURL = CAS_BASE_URL + CAS_LOGIN_SUFFIX;
			casLogoutURL = CAS_BASE_URL + CAS_LOGOUT_SUFFIX;
			
			//Authenticate the CAS user
			isUserValidated = authenticateUser( userName, password, lmsServerURL, casLoginURL, casLogoutURL);
			
		}
		catch (Exception e) {
			
		}
		
		return isUserValidated;
	}
	
	/**
	 * To initialize the web client with all the options which should be enabled
	 * @throws Exception
	 */
	private void initializeWebClient() throws Exception {	
		try{
			
			// A new client is created per attempt, so cookies and session state never carry over
			// between users.
			this.webClient= new WebClient(BrowserVersion.FIREFOX_17);
			this.webClient.getOptions().setUseInsecureSSL(false);
			this.webClient.getOptions().setJavaScriptEnabled(true);
			// Failing HTTP status codes and script errors do not throw; the outcome is judged only
			// from the final page's URL and ready state.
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
	 * authenticateUser Validate user using CAS authentication
	 * 
	 * @param userName
	 * @param pwd
	 * @param lmsServerURL
	 * @param casLoginUrl
	 * @param casLogoutUrl
	 * 
	 * @return boolean
	 *            true if authentication success, else false 
	 * @throws Exception
	 */
	public boolean authenticateUser(String userName, String pwd, String lmsServerURL, String casLoginUrl, String casLogoutUrl ) throws Exception{
		
		// initialize the webclient
		initializeWebClient();
		try{
			HtmlPage resultPage=null;
			HtmlForm loginForm=null;
			HtmlElement submitButton=null;
			
			resultPage=this.webClient.getPage(lmsServerURL);
			
			// added to resolve CAS redirections
			URL lmsServerURI = new  URL(lmsServerURL);
			// Still being on the LMS host after the first request means no redirect to CAS
			// occurred, so the CAS login page is requested directly with the LMS URL as the
			// service.
			if (lmsServerURI.getHost().equalsIgnoreCase(resultPage.getUrl().getHost()) ){
				resultPage = this.webClient.getPage(casLoginUrl + SERVICE_URL + URLEncoder.encode(lmsServerURL, "UTF-8"));
			} 
			
			// Check if the form is present
			if(resultPage.getForms()!=null && !resultPage.getForms().isEmpty()){
				
				// Get the first form with a target attribute from the webpage
				 Iterator formIterator= resultPage.getForms().iterator();
				 // If no form has a target attribute, the loop ends on the last form, so the last
				 // form is used.
				 while(formIterator.hasNext()){
					 
					 loginForm=(HtmlForm) formIterator.next();
					 if(loginForm.getTargetAttribute() !=null){
						 break;
					 }
				 }
						
				 // find submit button 
				 List<HtmlElement> buttonElements=loginForm.getHtmlElementsByTagName(submitButtonType);
					Iterator buttonIterator= buttonElements.iterator();
					// If no button has type submit, submitButton keeps the last button seen, or
					// stays null when the form has no buttons.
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
						
					// if userid txt field, matched by name containing "user" or "name", or by id containing "user"
					HtmlElement inputText=(HtmlElement)inputIterator.next();
					if(inputText.hasAttribute(typeTxtField) && inputText.getAttribute(typeTxtField).equalsIgnoreCase("text" )
						&& ((inputText.hasAttribute(nameTxtField) && inputText.getAttribute(nameTxtField).toLowerCase().contains("user"))
						|| (inputText.hasAttribute(nameTxtField) && inputText.getAttribute("id").toLowerCase().contains("user"))
						|| (inputText.hasAttribute(nameTxtField) && inputText.getAttribute(nameTxtField).toLowerCase().contains("name"))))
						{
						    // Later matches overwrite earlier ones, so the last matching field in
						    // the form wins.
						    userNameField=(HtmlTextInput) inputText;
						}
						else if(inputText.hasAttribute(typeTxtField) && inputText.getAttribute(typeTxtField).equalsIgnoreCase(pwdtxtFieldType)){
							pwdField=(HtmlPasswordInput) inputText;
						}else if(submitButton==null && inputText.hasAttribute(typeTxtField) && inputText.getAttribute(typeTxtField).equalsIgnoreCase(submitFieldType)){
							submitButton=inputText;
						}		
					}
				  } 
					// If any of the three fields is missing, no submission happens and the method
					// falls through to return false.
					if(userNameField !=null && pwdField!=null && submitButton !=null){		
						// set the entered username and password values
						userNameField.setValueAttribute(userName);
						// The password field is focused before its value is set, which can fire
						// any focus handlers the page's script has registered.
						pwdField.focus();
						pwdField.setValueAttribute(pwd);
						resultPage = submitButton.click();
						// check if login is success
						boolean isReadyState = resultPage.getReadyState().equalsIgnoreCase("complete");
						
						URL afterLoginURL = resultPage.getUrl();
						
						URL casServerURL = new URL(casLoginUrl);
						
							// Success means the final page has finished loading, has left the CAS
							// host and is back on the LMS host.
							if( isReadyState && !afterLoginURL.getHost().equalsIgnoreCase(casServerURL.getHost()) && afterLoginURL.getHost().equalsIgnoreCase(lmsServerURI.getHost())){
								try{
									// Logging out ends the CAS session opened for the check; a
									// failed logout still counts as a successful login.
									this.webClient.getPage(casLogoutUrl);	 
									return true;
									}catch(Exception ex){
									ex.printStackTrace();
									return true;
								}
							}else{
								return false;
							}
					} 
			}
			
		}catch(Exception ex){
			ex.printStackTrace();
		}
		finally{
			// Runs on every path, including the early returns, so windows are closed after each
			// attempt.
			webClient.closeAllWindows();
		}
		return false;
	}
}
