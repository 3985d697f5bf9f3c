package com.quatatec.turningtool.exception;

/**
 * A <code>SetPermissionsException</code> related to permissions in the Turning Tool.
 */
public class SetPermissionsException extends Exception {

	/**
	 * @param msg is the message.
	 */
	public SetPermissionsException(String msg) {
		// Checked exception with a message only; it carries no underlying cause.
		super(msg);
	}
}
