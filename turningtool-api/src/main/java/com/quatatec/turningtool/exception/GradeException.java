package com.quatatec.turningtool.exception;

/**
 * An <code>GradeException</code> related to a grade in the Turning Tool.
 */
public class GradeException extends Exception {

	/**
	 * @param msg is the message.
	 */
	public GradeException(String msg) {
		// Root of the grade exception tree. Catching it covers every gradebook subtype.
		super(msg);
	}
}
