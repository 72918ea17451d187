/*
 * Static helpers with no shared state, so they can be called in any order. encrypt passes the data
 * through a new Rc4Cipher made from the given key. generateAesKey returns the raw bytes of a fresh
 * AES key. parsePublicKey decodes a string into an RSA PublicKey.
 */
package com.dordador.util;

import java.io.IOException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Tool class for encryption.
 */
public final class CryptoUtils {

	/**
	 * Encrypts data with the given key.
	 * 
	 * @param key
	 *            The key.
	 * @param data
	 *            The data to be encrypted.
	 * @return The encrypted data.
	 */
	public static final byte[] encrypt(final byte[] key, byte[] data) {
		// A fresh instance is made on every call, and CryptoUtils keeps no cipher between calls.
		Rc4Cipher rc4 = new Rc4Cipher(key);
		return rc4.crypt(data);
	}

	/**
	 * Generate AES key.
	 * 
	 * @return AES Key.
	 */
	public static final byte[] generateAesKey() throws NoSuchAlgorithmException {
		KeyGenerator keyGen;
		keyGen = KeyGenerator.getInstance("AES");
		// Passing only a SecureRandom leaves the key size to the provider's default.
		keyGen.init(new SecureRandom());
		SecretKey key = keyGen.generateKey();
		return key.getEncoded();
	}

	public static PublicKey parsePublicKey(final String encryptedKey)
			throws IOException, NoSuchAlgorithmException,
			InvalidKeySpecException {
		// Decoder.decode must yield X.509 SubjectPublicKeyInfo bytes. A malformed or non-RSA key
		// fails in generatePublic with InvalidKeySpecException.
		byte[] publicKeyBytes = Decoder.decode(encryptedKey);
		X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicKeyBytes);
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		return keyFactory.generatePublic(keySpec);
	}

}
