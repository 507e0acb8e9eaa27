/*
 * Turns strings into self-contained Base64 tokens and back with one key that is derived at
 * construction. The instance keeps only the key spec, and encrypt and decrypt each build a new
 * Cipher per call, so calls share no cipher state. Each token from encrypt carries its own IV, so
 * decrypt needs only the same key string.
 */
package org.rennenix.priv.utils.crypt;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * String cipher: AES-256 in CBC mode with PKCS5 padding, keyed by the SHA-256 of the key string's
 * UTF-8 bytes. encrypt returns Base64 (no line breaks) of a random 16-byte IV followed by the
 * ciphertext of the UTF-8 text; decrypt reverses it.
 */
public class AesCryptor {

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;

	private final SecretKeySpec keySpec;

	public AesCryptor(String key) throws CryptorException {
		if (key == null) {
			throw new CryptorException("No key given.");
		}
		try {
			byte[] raw = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
			keySpec = new SecretKeySpec(raw, "AES");
		} catch (Exception e) {
			throw new CryptorException("Could not derive the key: " + e.getMessage());
		}
	}

	public String encrypt(String plaintext) throws CryptorException {
		try {
			byte[] iv = new byte[IV_LENGTH];
			// A fresh random IV on each call means that encrypting the same text twice gives two
			// different tokens.
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(iv));
			byte[] body = cipher.doFinal(plaintext.getBytes("UTF-8"));
			byte[] out = new byte[IV_LENGTH + body.length];
			System.arraycopy(iv, 0, out, 0, IV_LENGTH);
			System.arraycopy(body, 0, out, IV_LENGTH, body.length);
			return Base64.encodeToString(out, Base64.NO_WRAP);
		} catch (Exception e) {
			throw new CryptorException("Could not encrypt: " + e.getMessage());
		}
	}

	public String decrypt(String cyphertext) throws CryptorException {
		try {
			byte[] in = Base64.decode(cyphertext, Base64.DEFAULT);
			// Anything no longer than the IV holds no cipher block. For example, 16 decoded bytes
			// stop here and never reach the cipher.
			if (in.length <= IV_LENGTH) {
				throw new CryptorException("Cyphertext too short.");
			}
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(in, 0, IV_LENGTH));
			byte[] body = cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
			return new String(body, "UTF-8");
		} catch (CryptorException e) {
			throw e;
		} catch (Exception e) {
			throw new CryptorException("Could not decrypt: " + e.getMessage());
		}
	}
}
