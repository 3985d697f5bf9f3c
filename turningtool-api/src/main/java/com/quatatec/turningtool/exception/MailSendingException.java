package com.quatatec.turningtool.exception;

/**
 * An<code>MailSendingException</code> related to a mailing in the Turning Tool.
 */
public class MailSendingException extends Exception {

	/**
	 * @param msg is the message.
	 * @param e is the exception thrown.
	 */
	public MailSendingException(String msg, Exception e) {
		// Keeps the original exception as the cause, so its stack trace stays available.
		super(msg, e);
	}
}
