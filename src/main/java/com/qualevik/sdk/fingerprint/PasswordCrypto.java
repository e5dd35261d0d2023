package com.qualevik.sdk.fingerprint;

import android.content.Context;
import android.util.Base64;

import com.qualevik.sdk.crypto.exception.SecurityFactoryException;
import com.qualevik.sdk.crypto.SecureStorageFactory;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Random;

import javax.crypto.NoSuchPaddingException;

/**
 * The Class PasswordCrypto uses the secure storage to encrypt and decrypt
 * data.
 */
public class PasswordCrypto {
	public PasswordCrypto() {
		super();
	}

	private static final String UPPER_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	private static final String LOWER_CHARS = "abcdefghijklmnopqrstuvwxyz";
	private static final String DIGIT_CHARS = "0123456789";
	private static final String SPECIAL_CHARS = "!@#$%^&*_=+-/";

	private static int pickFreeIndex(Random randomGenerator, int size, char[] charArray) {
		int index;
		do {
			index = randomGenerator.nextInt(size);
		} while(charArray[index] != '\u0000');
		return index;
	}

	/**
	 * Generate password.
	 *
	 * @param minLength
	 *            the min length
	 * @param maxLength
	 *            the max length
	 * @param minCapsLetters
	 *            the min capital letters
	 * @param minDigits
	 *            the min digits
	 * @param minSplChars
	 *            the min special chars
	 * @return the password
	 */
	public static String generatePassword(int minLength, int maxLength,
	                                      int minCapsLetters, int minDigits, int minSplChars) {
		if (minLength > maxLength) {
			throw new IllegalArgumentException("Min length > Max length!");
		}
		if ((minCapsLetters + minDigits + minSplChars) > minLength) {
			throw new IllegalArgumentException(
					"Min length should be atleast sum of (CAPS, DIGITS, SPL CHARS) length!");
		}
		Random randomGenerator = new SecureRandom();
		int length = randomGenerator.nextInt(maxLength - minLength + 1) + minLength;
		char[] charArray = new char[length];
		for (int i = 0; i < minCapsLetters; i++) {
			int index = pickFreeIndex(randomGenerator, length, charArray);
			charArray[index] = UPPER_CHARS.charAt(randomGenerator
					.nextInt(UPPER_CHARS.length()));
		}
		for (int i = 0; i < minDigits; i++) {
			int index = pickFreeIndex(randomGenerator, length, charArray);
			charArray[index] = DIGIT_CHARS.charAt(randomGenerator.nextInt(DIGIT_CHARS
					.length()));
		}
		for (int i = 0; i < minSplChars; i++) {
			int index = pickFreeIndex(randomGenerator, length, charArray);
			charArray[index] = SPECIAL_CHARS.charAt(randomGenerator
					.nextInt(SPECIAL_CHARS.length()));
		}

		for (int i = 0; i < length; i++) {
			if (charArray[i] == '\u0000') {
				charArray[i] = LOWER_CHARS.charAt(randomGenerator
						.nextInt(LOWER_CHARS.length()));
			}
		}

		return new String(charArray);
	}

	/**
	 * Encrypts the input data.
	 *
	 * @param context
	 *            the context of the application.
	 * @param password
	 *            the data to encrypt.
	 * @return base64-encoded ciphertext.
	 */
	public static String encrypt(Context context, String password)
			throws SecurityFactoryException, IOException, InvalidKeyException,
			NoSuchAlgorithmException, NoSuchProviderException,
			InvalidKeySpecException, NoSuchPaddingException {
		String encryptedPassword = null;
		if (password != null) {
			encryptedPassword = Base64.encodeToString(SecureStorageFactory.createSecureStorage(context)
					.encryptData(password.getBytes()), Base64.NO_WRAP);
		}
		return encryptedPassword;
	}

	/**
	 * Encrypt with specific key.
	 *
	 * @param context the context
	 * @param password the password
	 * @param keyName the key name
	 * @return the string
	 * @throws SecurityFactoryException the security factory exception
	 * @throws IOException Signals that an I/O exception has occurred.
	 * @throws InvalidKeyException the invalid key exception
	 * @throws NoSuchAlgorithmException the no such algorithm exception
	 * @throws NoSuchProviderException the no such provider exception
	 * @throws InvalidKeySpecException the invalid key spec exception
	 * @throws NoSuchPaddingException the no such padding exception
	 */
	@Deprecated
	public static String encryptWithKey(Context context, String password,
	                                    String keyName) throws SecurityFactoryException, IOException,
	                                                           InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException,
	                                                           InvalidKeySpecException, NoSuchPaddingException {
		String output = null;
		if (password != null) {

			output = Base64.encodeToString(SecureStorageFactory.createSecureStorage(
					context, keyName).encryptData(password.getBytes()),
					Base64.NO_WRAP);
		}
		return output;
	}

	/**
	 * Decrypt.
	 *
	 * @param context the context
	 * @param encryptedText the encrypted text
	 * @return the string
	 * @throws SecurityFactoryException the security factory exception
	 */
	public static String decrypt(Context context, String encryptedText)
			throws SecurityFactoryException 
			{
		String password = null;
		if (encryptedText != null && encryptedText.length() > 0) {
			byte[] encryptedBytes = Base64.decode(encryptedText, Base64.DEFAULT);
			password = new String(SecureStorageFactory.createSecureStorage(context).decryptData(encryptedBytes));
		}
		return password;
	}

	/**
	 * Decrypt with specific key.
	 *
	 * @param context the context
	 * @param encryptedText the encrypted text
	 * @param keyName the key name
	 * @return the decrypted string
	 * @throws SecurityFactoryException the security factory exception
	 */
	@Deprecated
	public static String decryptWithKey(Context context, String encryptedText,
	                                    String keyName) throws SecurityFactoryException {

		String output = null;
		if((encryptedText == null) || (encryptedText.length() <= 0)) return output;

		byte[] encryptedBytes = Base64.decode(encryptedText, Base64.DEFAULT);
		output = new String(SecureStorageFactory.createSecureStorage(
				context, keyName).decryptData(encryptedBytes));

		return output;
	}
}
