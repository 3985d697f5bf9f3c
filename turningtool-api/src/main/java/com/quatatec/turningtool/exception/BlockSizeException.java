package com.quatatec.turningtool.exception;

/**
 * An <code>BlockSizeException</code> related to a block size in the Turning Tool.
 */
public class BlockSizeException extends EncryptionException {

	/**
	 * @param msg is the message.
	 */
	public BlockSizeException(String msg) {
		// Handlers that catch EncryptionException also catch this block size case.
		super(msg);
	}
}
