package com.quatatec.turningtool.exception;

/**
 * A <code>GradebookItemAlreadyExistsException</code> related to GradeBook in the Turning Tool.
 */
public class GradebookItemAlreadyExistsException extends GradeException {

	/**
	 * @param msg is the message.
	 */
	public GradebookItemAlreadyExistsException(String msg) {
		// Handlers that catch GradeException also catch this duplicate gradebook item case.
		super(msg);
	}
}
