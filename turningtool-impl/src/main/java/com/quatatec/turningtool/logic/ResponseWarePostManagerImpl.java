package com.quatatec.turningtool.logic;

import com.quatatec.turningtool.exception.EncryptionException;
import com.quatatec.turningtool.exception.ResponseWareException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;

/**
 * Sends an AES-encrypted LOGIN request to a ResponseWare server and turns its pipe-delimited
 * plain-text reply into either a Device ID or a ResponseWareException.
 */
public class ResponseWarePostManagerImpl implements ResponseWarePostManager {

	/**
	 * Appended to the caller's base URL exactly as given, with no slash trimmed or added.
	 */
	private static final String RWPOST_SCRIPT_NAME = "/rww.aspx";
	
	private static final String RWRESPONSE_ERROR_IND = "ERROR";
	private static final String RWRESPONSE_LOGOUT_IND = "LOGOUT";

	private static final String MAP_KEY_INVALID_LOGON = "INVALIDLOGIN";
	
	/**
	 * Filled once in the static block and only read afterwards. parseResponse looks entries up by
	 * the second token of an ERROR reply.
	 */
	private static final Map<String, String> ERROR_MSG_MAP = new HashMap<String, String>();
		
	//placeholder: replace with the 16-byte AES key of the ResponseWare server
	private static final byte[] DEFAULT_AES_KEY = { 
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
	};
	/**
	 * Passed with DEFAULT_AES_KEY to every encryptAndEncode call. Both must match the server's
	 * settings, or the server answers with the BADENCRYPT error.
	 */
	private static final byte[] DEFAULT_INIT_VECTOR = {
		 14, -13, 93, -122, -60, 14, -104, 120, 76, -97, -90, 68, 72, -44, -45, -105
	};
	/**
	 * One shared instance, used only to encode password digests.
	 */
	private static final Base64 BASE64 = new Base64();
	
	private AESEncryptionManager encryptionManager;
	
	static {
		ERROR_MSG_MAP.put("BADENCRYPT", "The encryption parameters or algorithm are incorrect for the ResponseWare server to which you're trying to connect");
		ERROR_MSG_MAP.put("WRONGDATA", "The Turning Technologies tool is sending the wrong data to the ResponseWare server");
		ERROR_MSG_MAP.put("SESSIONDNE", "The session to which you are trying to connect does not exist");
		// parseResponse fills both {0} and {1} with the ResponseWare base URL.
		ERROR_MSG_MAP.put("INVALIDLOGIN", "The ResponseWare User ID/Password credentials could not be validated against \"{0}\".  If you have not registered or have forgotten your password, you can visit {1}/Login.aspx and follow the appropriate links.");
	}

	/**
	 * Gives this object a reference to the
	 * <code>AESEncryptionManager</code> to use.
	 * 
	 * @param encryptionManager The <code>AESEncryptionManager</code> to use.
	 */
	public void setEncryptionManager(AESEncryptionManager encryptionManager) {
		// There is no null check here. packageCredentials dereferences this manager, so it must be
		// set before the first request.
		this.encryptionManager = encryptionManager;
	}
	
	/**
	 * This method gets the Device ID from ResponseWare (RW) for a particular User.
	 * 
	 * RW receives HTTP Post requests with content that is encrypted using the AES algorithm.  Responses
	 * from RW are read as plain text.  The response will either consist
	 * of data (the Device ID), which we return to the caller, or an error condition,
	 * which is thrown as a <code>ResponseWareException</code>.
	 */
	public String getResponseWareDeviceId(String username, String password, String url) throws ResponseWareException {
		String result = null;
		String postUrl = url + RWPOST_SCRIPT_NAME;

		// MalformedURLException and ProtocolException both extend IOException, so their catch
		// clauses must stay ahead of the IOException clause.
		try {
			URL rwwUrl = new URL(postUrl);
			// Only http and https URLs produce an HttpURLConnection. Any other scheme makes this
			// cast throw ClassCastException, which is not turned into a ResponseWareException.
			HttpURLConnection rwwConn = HttpURLConnection.class.cast(rwwUrl.openConnection());
			rwwConn.setRequestMethod("POST");
			// Must come before getOutputStream; without it, that call throws ProtocolException.
			rwwConn.setDoOutput(true);
			
			// The PrintWriter encodes the payload with the platform default charset.
			PrintWriter rwwOut = new PrintWriter(rwwConn.getOutputStream());
			// The body is "LOGIN|" followed by the encrypted credentials. No URL encoding is
			// applied and no content type is set.
			String payload = "LOGIN|" + packageCredentials(username, password);
			rwwOut.append(payload);
			// Closing flushes the body before the reply is read. PrintWriter reports write
			// failures only through checkError, never as an IOException here.
			rwwOut.close();

			StringBuffer inBuff = new StringBuffer();
			// For an HTTP error status, getInputStream throws IOException, which ends up as the
			// generic I/O ResponseWareException.
			BufferedReader in = new BufferedReader(new InputStreamReader(rwwConn.getInputStream()));
			String inputLine;
			
			try {
				// readLine strips line breaks, so a multi-line reply is joined without separators
				// before parsing.
				while ((inputLine = in.readLine()) != null) {
					inBuff.append(inputLine);
				}
			} finally {
				in.close();
			}

			// The buffer is never null, so an empty reply makes this method return an empty
			// string.
			result = parseResponse(inBuff.toString(), url);
			
		} catch (MalformedURLException mue) {
			throw new ResponseWareException("The URL \"" + postUrl + "\" could not be processed.", mue);
		} catch (ProtocolException pe) {
			throw new ResponseWareException("The \"POST\" request method is not supported at \"" + postUrl + "\".", pe);
		} catch (EncryptionException ee) {
			throw new ResponseWareException("There is an error with the encryption and/or encoding mechanisms for the ResponseWare request", ee);
		} catch (IOException ioe) {
			throw new ResponseWareException("Error occurred when reading from or writing to I/O Streams", ioe);
		}
		
		return result;
	}

	/**
	 * Encrypts the User ID and MD5-hashed/Base64-encoded password using the AES algorithm.
	 * 
	 * @param username The user name.
	 * @param password The password in string format.
	 * @return The encrypted and encoded credentials.
	 */
	public String packageCredentials(String username, String password) throws EncryptionException {
		// The plain text before encryption is "username|" followed by the Base64 MD5 digest of the
		// password. A "|" inside the username is not escaped.
		StringBuffer secretBuffer = new StringBuffer();
		
		secretBuffer.append(username);
		secretBuffer.append("|");
				
		try {
			String hashedPassword = hashAndEncode(password);			
			secretBuffer.append(hashedPassword);
		} catch (NoSuchAlgorithmException e) {
			// Only the message of the NoSuchAlgorithmException is carried over, not the exception
			// itself.
			throw new EncryptionException(e.getMessage());
		}
		// The same fixed key and init vector are used for every request.
		return encryptionManager.encryptAndEncode(secretBuffer.toString(), DEFAULT_AES_KEY, DEFAULT_INIT_VECTOR);
	}
	
	/**
	 * Hashes for the ResponseWare passwords are done using the MD5 algorithm, then Base64-encoded.
	 * 
	 * @param value The value to hash.
	 * @return The Base64-encoded MD5 hash.
	 * @throws NoSuchAlgorithmException If MD5 is not available.
	 */
	private String hashAndEncode(String value) throws NoSuchAlgorithmException {
		// Every Java platform must provide MD5, so NoSuchAlgorithmException does not occur on a
		// standard runtime.
		MessageDigest md = MessageDigest.getInstance("MD5");
		// getBytes() uses the platform default charset, so a non-ASCII password can hash
		// differently on hosts with different defaults.
		byte[] digest = md.digest(value.getBytes());
		
		// The 16-byte MD5 digest encodes to 24 Base64 characters: 6 groups of 4, with the last two
		// being "=" padding. The default Base64 instance adds no line breaks.
		return new String(BASE64.encode(digest));
	}
	
	/**
	 * Responses from ResponseWare are pipe-delimited (the delimiter being the "|" character).
	 * The first section (or #0 token) is either a response code, or the Device ID string we want.
	 * 
	 * @param response The response String from the ResponseWare application
	 * @param rwUrl The ResponseWare URL we're querying, used in the invalid login message
	 * 
	 * @return The ResponseWare Device ID that applied.
	 * @throws ResponseWareException If the response contents identify the response as an error or
	 * 			an unexpected logout.
	 */
	private String parseResponse(String response, String rwUrl) throws ResponseWareException {
		// Examples: "ABC123" returns "ABC123". "ABC123|x" returns "ABC123". "ERROR|SESSIONDNE"
		// throws with the mapped message. "ERROR" alone throws "Unspecified Error". An ERROR key
		// missing from the map throws with a null message.
		String result = null;
		
		if (response != null) {
			// split drops trailing empty tokens, so "ERROR|" becomes a single token and errorKey
			// is null.
			String[] responseParts = response.split("\\|");
				
			// The match is exact and case-sensitive.
			if (RWRESPONSE_ERROR_IND.equals(responseParts[0])) {
				String errorKey = (responseParts.length > 1) ? responseParts[1] : null;
				String errorMsg = "";
					
				if (MAP_KEY_INVALID_LOGON.equals(errorKey)) {
					String parameterizedMsg = ERROR_MSG_MAP.get(errorKey);
					errorMsg = MessageFormat.format(parameterizedMsg, rwUrl, rwUrl);
				} else {
					errorMsg = (errorKey != null) ? ERROR_MSG_MAP.get(errorKey) : "Unspecified Error";
				}
				throw new ResponseWareException(errorMsg);
			} else if (RWRESPONSE_LOGOUT_IND.equals(responseParts[0])) {
				throw new ResponseWareException("Received unexpected LOGOUT response from ResponseWare");
			} else {
				// Any first token other than ERROR or LOGOUT is returned as the Device ID without
				// further checks.
				result = responseParts[0];
			}
		}
		return result;
	}
}
