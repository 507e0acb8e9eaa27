package org.rennenix.priv.utils.crypt;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Symmetric packet cipher for voice files: AES-256 in ECB mode with PKCS5 padding, keyed by the
 * SHA-256 of the key string's UTF-8 bytes. Every packet is encrypted on its own and no IV is
 * stored, so a 40-byte voice packet always becomes one 48-byte block that decrypts by itself.
 */
public class Cryptor {

	private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

	private final Cipher encryptCipher;
	private final Cipher decryptCipher;

	public Cryptor(String key) throws CryptorException {
		if (key == null) {
			throw new CryptorException("No key given.");
		}
		try {
			byte[] raw = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
			SecretKeySpec keySpec = new SecretKeySpec(raw, "AES");
			encryptCipher = Cipher.getInstance(TRANSFORMATION);
			encryptCipher.init(Cipher.ENCRYPT_MODE, keySpec);
			decryptCipher = Cipher.getInstance(TRANSFORMATION);
			decryptCipher.init(Cipher.DECRYPT_MODE, keySpec);
		} catch (Exception e) {
			throw new CryptorException("Could not set up the cipher: " + e.getMessage());
		}
	}

	public synchronized byte[] encrypt(byte[] plaintext) throws CryptorException {
		try {
			return encryptCipher.doFinal(plaintext);
		} catch (Exception e) {
			throw new CryptorException("Could not encrypt: " + e.getMessage());
		}
	}

	public synchronized byte[] decrypt(byte[] cyphertext) throws CryptorException {
		try {
			return decryptCipher.doFinal(cyphertext);
		} catch (Exception e) {
			throw new CryptorException("Could not decrypt: " + e.getMessage());
		}
	}
}
