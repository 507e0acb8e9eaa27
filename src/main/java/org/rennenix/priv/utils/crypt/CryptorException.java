package org.rennenix.priv.utils.crypt;

/**
 * Raised when a key cannot be set up or data cannot be encrypted or decrypted.
 */
public class CryptorException extends Exception {

	private static final long serialVersionUID = 1L;

	public CryptorException(String message) {
		super(message);
	}
}
