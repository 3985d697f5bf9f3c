package com.quatatec.turningtool.exception;

/**
 * A <code>ResponseWareException</code> related to response ware in the Turning Tool.
 */
public class ResponseWareException extends Exception {

	/**
	 * @param msg is the message.
	 */
	public ResponseWareException(String msg) {
		// Message-only form, for errors that have no underlying throwable.
		super(msg);
	}

	/**
	 * @param msg is the message.
	 * @param t is the throwable cause of this exception.
	 */
	public ResponseWareException(String msg, Throwable t) {
		// Wraps a lower-level failure and keeps it as the cause, so its stack trace is kept.
		super(msg, t);
	}
}
