package com.quatatec.turningtool.exception;

/**
 * A <code>CourseException</code> related to a course in the Turning Tool.
 */
public class CourseException extends Exception {

	/**
	 * @param msg is the message.
	 */
	public CourseException(String msg) {
		// Checked exception with a message only and no cause constructor.
		super(msg);
	}
}
