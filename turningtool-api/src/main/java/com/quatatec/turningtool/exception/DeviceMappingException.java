package com.quatatec.turningtool.exception;

/**
 * A <code>DeviceMappingException</code> related to a device mapping in the Turning Tool.
 */
public class DeviceMappingException extends Exception {

	/**
	 * @param msg is the message.
	 */
	public DeviceMappingException(String msg) {
		// Checked exception with a message only; it carries no underlying cause.
		super(msg);
	}
}
