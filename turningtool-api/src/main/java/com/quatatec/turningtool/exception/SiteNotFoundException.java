package com.quatatec.turningtool.exception;

/**
 * An <code>SiteNotFoundException</code> related to a site in the Turning Tool.
 */
public class SiteNotFoundException extends SiteConnectException {

	/**
	 * @param msg is the message.
	 */
	public SiteNotFoundException(String msg) {
		// Handlers that catch SiteConnectException also catch this missing site case.
		super(msg);
	}
}
