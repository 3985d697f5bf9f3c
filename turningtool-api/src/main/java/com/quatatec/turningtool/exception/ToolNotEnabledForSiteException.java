package com.quatatec.turningtool.exception;

/**
 * An <code>ToolNotEnabledForSiteException</code> related to a site in the Turning Tool.
 */
public class ToolNotEnabledForSiteException extends SiteConnectException {

	/**
	 * @param msg is the message.
	 */
	public ToolNotEnabledForSiteException(String msg) {
		// Handlers that catch SiteConnectException also catch this tool-not-enabled case.
		super(msg);
	}
}
