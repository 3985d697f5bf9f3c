package com.quatatec.turningtool.exception;

/**
 * A <code>SiteConnectException</code> related to a site's connection to the Turning Tool.
 */
public class SiteConnectException extends Exception {

	/**
	 * @param msg is the message.
	 */
	public SiteConnectException(String msg) {
		// Parent of SiteNotFoundException and ToolNotEnabledForSiteException, so one catch covers
		// both.
		super(msg);
	}
}
