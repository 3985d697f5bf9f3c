package com.quatatec.turningtool.exception;

/**
 * A <code>GradeEscrowRightsException</code> related to grade escrow in the Turning Tool.
 */
public class GradeEscrowRightsException extends GradeException {

	/**
	 * @param msg is the message.
	 */
	public GradeEscrowRightsException(String msg) {
		// Handlers that catch GradeException also catch this escrow rights case.
		super(msg);
	}
}
