package com.quatatec.turningtool.exception;

/**
 * An <code>EncryptionException</code> related to encryption in the Turning Tool.
 */
public class EncryptionException extends Exception {

	/**
	 * @param msg is the message.
	 */
	public EncryptionException(String msg) {
		// Checked exception. BlockSizeException extends it, so one catch handles both.
		super(msg);
	}
}
