/*
 * Encrypts a byte array with DES in CBC mode with PKCS#5 padding, using the standard javax.crypto
 * providers. encryptDes builds a DES SecretKey from raw key bytes, initializes a cipher with the
 * caller's IV and runs one doFinal over the whole input. Every checked exception except
 * InvalidKeyException is rethrown as a RuntimeException with the cause attached.
 */
package com.calrevo.reader.storeui.common;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class CryptoUtils {

	/** Implements common APIs used for encrypting content with DES. */

	public static final String DES_ENCRYPTION_SCHEME = "DES/CBC/PKCS5Padding";
	public static final String DES_SECRET_KEY_ALGORITHM = "DES";
	
	public static byte[] encryptDes(byte[] key, byte[] ivBytes, byte[] plainTextBytes) throws InvalidKeyException {
		// Create the DES key
		KeySpec dks = new DESKeySpec(key);
		SecretKeyFactory skf = null;
		try {
			skf = SecretKeyFactory.getInstance(DES_SECRET_KEY_ALGORITHM);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("Failed to get instance of DES SecretKeyFactory", e);
		}
		SecretKey desKey = null;
		try {
			desKey = skf.generateSecret(dks);
		} catch (InvalidKeySpecException e) {
			throw new RuntimeException("Failed to create SecretKey from DESKeySpec", e);
		}
		// Create a DES cipher
		Cipher desCipher = null;
		try {
			desCipher = Cipher.getInstance(DES_ENCRYPTION_SCHEME);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("Failed to get instance of DES Cipher due to invalid algorithm", e);
		} catch (NoSuchPaddingException e) {
			throw new RuntimeException("Failed to get instance of DES Cipher due to invalid padding type", e);
		}
		// Put cipher into encrypt mode
		try {
			// An IV that is not 8 bytes long makes init throw InvalidAlgorithmParameterException,
			// which is wrapped below; an unusable key surfaces as the declared
			// InvalidKeyException.
			desCipher.init(Cipher.ENCRYPT_MODE, desKey, new IvParameterSpec(ivBytes));
		} catch (InvalidAlgorithmParameterException e) {
			throw new RuntimeException("Failed to initialize DES Cipher due to invalid algorithm parameter", e);
		}
		// Use DES cipher to encrypt input
		byte[] cipherTextBytes = null;
		try {
			// The whole plaintext goes through in one call, so the result is the complete padded
			// ciphertext.
			cipherTextBytes = desCipher.doFinal(plainTextBytes);
		} catch (IllegalBlockSizeException e) {
			throw new RuntimeException("Failed to encrypt plaintext due to illegal block size", e);
		} catch (BadPaddingException e) {
			throw new RuntimeException("Failed to encrypt plaintext due to bad padding", e);
		}
		return cipherTextBytes;
	}

}
