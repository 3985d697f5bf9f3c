package com.quatatec.turningtool.exception;

/**
 * A <code>SakaiGradebookRightsException</code> related to gradebook rights in the Turning Tool.
 */
public class SakaiGradebookRightsException extends GradeException {

	/**
	 * @param msg is the message.
	 */
	public SakaiGradebookRightsException(String msg) {
		// Handlers that catch GradeException also catch this Sakai gradebook rights case.
		super(msg);
	}
}
