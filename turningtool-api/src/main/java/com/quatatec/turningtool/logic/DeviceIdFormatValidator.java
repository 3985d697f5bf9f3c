package com.quatatec.turningtool.logic;

/**
 * An interface to <code>DeviceIdFormatValidator</code> that validates
 * an incoming device ID against a given policy in the Turning Tool.
 */
public interface DeviceIdFormatValidator {
	/**
	 * Validates the incoming device ID format against a given policy.
	 *
	 * @param responseCard to be validated.
	 * @return true if the id is a valid device id false otherwise.
	 */
	boolean validateFormat(String responseCard);
}
