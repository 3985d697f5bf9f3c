package com.quatatec.turningtool.exception;

/**
 * A <code>GradebookDoesNotExistException</code> related to a GradeBook in the Turning Tool.
 */
public class GradebookDoesNotExistException extends GradeException {

	/**
	 * @param msg is the message.
	 */
	public GradebookDoesNotExistException(String msg) {
		// Handlers that catch GradeException also catch this missing gradebook case.
		super(msg);
	}
}
