package com.quatatec.turningtool.exception;

/**
 * An <code>Exception</code> related to authentication in the Turning Tool.
 */
public class AuthenticationException extends Exception {

	/**
	 * @param msg is the message.
	 */
	public AuthenticationException(String msg) {
		// Checked exception: callers must catch or declare it. BadUserIdException is a subtype.
		super(msg);
	}
}
