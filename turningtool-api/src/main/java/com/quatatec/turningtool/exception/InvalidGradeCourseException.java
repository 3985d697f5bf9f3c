package com.quatatec.turningtool.exception;

/**
 * A <code>InvalidGradeCourseException</code> related to a grade course in the Turning Tool.
 */
public class InvalidGradeCourseException extends GradeException {

	/**
	 * @param msg is the message.
	 */
	public InvalidGradeCourseException(String msg) {
		// Handlers that catch GradeException also catch this invalid course case.
		super(msg);
	}
}
