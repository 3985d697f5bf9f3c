package com.quatatec.turningtool.logic;

import com.quatatec.turningtool.exception.EncryptionException;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

public class AESEncryptionManagerImpl implements AESEncryptionManager {

	private static final int AES_KEY_BYTE_COUNT = 16;
	private final Base64 base64 = new Base64();

	private String keyFile = null;
	private byte[] key = null;
	
	/**
	 * Sets the keyfile used by this object.
	 * 
	 * @param keyFile The key file used by this object.
	 */
	public void setKeyFile(String keyFile) {
		this.keyFile = keyFile;
	}

	/** 
	 * Manually reads the keyfile to obtain an AES key.  In practice this method should
	 * be called only by the package itself.  Call getKey() if you need to get the key.
	 * 
	 * @return The key represented by the value in the keyfile.
	 */
	public byte[] readKey() {
		byte[] result = null;
		
		//if the keyfile is specified...
		if (keyFile != null) {
			//a Base64-encoded 16-byte key is 24 characters long
			byte[] encodedKey = new byte[24];

			try {
				InputStream is = getClass().getResourceAsStream(keyFile);
				
				if (is != null) {
					is.read(encodedKey);
					is.close();
					// A 24-character Base64 value ending in two padding characters decodes to 16
					// bytes, the AES-128 key size.
					result = base64.decode(encodedKey);
				} else {
					throw new RuntimeException("Could not read from keyfile " + keyFile);
				}
			} catch (IOException e) {
				throw new RuntimeException("Couldn't read from the keyfile provided!", e);
			}
			
		} else {
			throw new RuntimeException("No keyfile specified for the AES Encryption Manager!");
		}
		
		return result;
	}

	/**
	 * Gets the key for the EncryptionManager.  If the key hasn't yet been read,
	 * it "lazily" reads it from its configured location and returns that key as the method
	 * result.
	 * 
	 * @return The AES key retrieved from the keyfile, as a byte array.
	 */
	public byte[] getKey() {
		// The key is read once and cached. Calling setKeyFile() after the first getKey() has no
		// effect on the cached key.
		if (key == null) {
			key = readKey();
		}
		return key;
	}

	@Override
	public String encryptAndEncode(String secret, byte[] key, byte[] initVector)
			throws EncryptionException {
		String result = null;

		try {
			Cipher cipher = Cipher.getInstance("AES");
			SecretKeySpec keySpec = new SecretKeySpec(key, "AES");

			// A null or empty IV selects the provider's default "AES" transformation. Only that
			// path matches decodeAndDecrypt(), which never takes an IV.
			if ((initVector != null) && (initVector.length > 0)) {

				cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
				cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(
						initVector));

			} else {
				cipher.init(Cipher.ENCRYPT_MODE, keySpec);
			}

			// Encoding uses the platform default charset, as decoding does, so both must run with
			// the same default.
			byte[] encrypted = cipher.doFinal(secret.getBytes());
			byte[] encoded = base64.encode(encrypted);
			result = new String(encoded);
		} catch (GeneralSecurityException e) {
			// Cipher failures surface as unchecked exceptions, not as EncryptionException.
			throw new RuntimeException("Encryption mechanism experienced fatal error", e);
		}

		return result;
	}

	public String encryptAndEncode(String secret) throws EncryptionException {
		return encryptAndEncode(secret, getKey(), null);
	}

	public String decodeAndDecrypt(String garbled) throws EncryptionException {
		String result = null;

		SecretKeySpec keySpec = new SecretKeySpec(getKey(), "AES");
		byte[] decoded = base64.decode(garbled.getBytes());

		// Decoded ciphertext must be a whole number of 16-byte blocks. For example, 32 bytes pass,
		// while 20 bytes are rejected before any cipher is created.
		if ((decoded.length % AES_KEY_BYTE_COUNT) > 0) {
			throw new EncryptionException("Value passed to decodeAndDecrypt ("
					+ garbled + ") does not appear to have been encrypted with"
					+ " a " + AES_KEY_BYTE_COUNT + "-byte key");
		}

		try {
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.DECRYPT_MODE, keySpec);

			byte[] decrypted = cipher.doFinal(decoded);
			result = new String(decrypted);
		} catch (GeneralSecurityException e) {
			throw new RuntimeException("Encryption mechanism experienced fatal error -- keyFile: " + keyFile + " -- key.length: " + key.length + " -- decoded.length: " + decoded.length, e);
		}

		return result;
	}
}
