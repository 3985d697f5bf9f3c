package com.quatatec.turningtool.logic;

import com.quatatec.turningtool.exception.EncryptionException;
import com.quatatec.turningtool.exception.ResponseWareException;

/**
 * An interface to <code>ResponseWarePostManager</code> that manages
 * posting related functions to responseware.
 */
public interface ResponseWarePostManager {
	/**
	 * Retrieves a response ware device-id for the authorized user on responseware.
	 *
	 * @param username for the user.
	 * @param password for the user.
	 * @param responseWareURL URL of responseware.
	 * @return <code>String</code> that is the device id of the user.
	 * @throws com.quatatec.turningtool.exception.ResponseWareException on responseware error.
	 */
	String getResponseWareDeviceId(String username, String password, String responseWareURL) throws ResponseWareException;

	/**
	 * Packages the username and password credentials for consumption by the
	 * responseware web service.
	 *
	 * @param user name of the user.
	 * @param pass password of the user.
	 * @return <code>String</code> representing the packaged credentials.
	 * @throws com.quatatec.turningtool.exception.EncryptionException on encryption error.
	 */
	String packageCredentials(String user, String pass) throws EncryptionException;
}
