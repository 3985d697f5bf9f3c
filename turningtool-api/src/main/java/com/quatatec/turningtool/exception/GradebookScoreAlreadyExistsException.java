package com.quatatec.turningtool.exception;

/**
 * A <code>GradebookScoreAlreadyExistsException</code> related to gradebook scores in the Turning Tool.
 */
public class GradebookScoreAlreadyExistsException extends GradeException {

	/**
	 * @param msg is the message.
	 */
	public GradebookScoreAlreadyExistsException(String msg) {
		// Handlers that catch GradeException also catch this duplicate gradebook score case.
		super(msg);
	}
}
