package com.quatatec.turningtool.exception;

/**
 * A <code>GradebookItemDoesNotExistException</code> related to GradeBook in the Turning Tool.
 */
public class GradebookItemDoesNotExistException extends GradeException {

	/**
	 * @param msg is the message.
	 */
	public GradebookItemDoesNotExistException(String msg) {
		// Handlers that catch GradeException also catch this missing gradebook item case.
		super(msg);
	}
}
