package com.quatatec.turningtool.exception;

/**
 * A <code>BadUserIdException</code> related to an invalid user id in the Turning Tool.
 */
public class BadUserIdException extends AuthenticationException {

	/**
	 * Handlers that catch AuthenticationException also catch this bad user id case.
	 */
	public BadUserIdException(String msg) {
		super(msg);
	}
}
