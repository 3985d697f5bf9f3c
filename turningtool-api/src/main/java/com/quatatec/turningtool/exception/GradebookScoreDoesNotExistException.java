package com.quatatec.turningtool.exception;

/**
 * A <code>GradebookScoreDoesNotExistException</code> related to gradebook scores in the Turning Tool.
 */
public class GradebookScoreDoesNotExistException extends GradeException {

	/**
	 * @param msg is the message.
	 */
	public GradebookScoreDoesNotExistException(String msg) {
		// Handlers that catch GradeException also catch this missing gradebook score case.
		super(msg);
	}
}
