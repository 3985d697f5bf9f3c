package com.quatatec.turningtool.exception;

/**
 * An <code>InvalidGradeDeviceIdException</code> related to the device ID in the Turning Tool.
 */
public class InvalidGradeDeviceIdException extends GradeException {

	/**
	 * @param msg is the message.
	 */
	public InvalidGradeDeviceIdException(String msg) {
		// Handlers that catch GradeException also catch this invalid device ID case.
		super(msg);
	}
}
