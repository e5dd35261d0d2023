package com.qualevik.sdk.crypto.cipher;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * <p>
 * An encrypt/decrypt implementation using AES in CBC mode, with PKCS7 padding, with a key derived from a password and a random salt.
 * The key passed to the stream methods is not used.
 * </p>
 * <p>
 * The format of a typical secured input stream/file is:
 * </p>
 * <ol>
 * <li>16 bytes - initialisation vector for AES only</li>
 * <li>32 bytes - random salt for the password</li>
 * <li>data...</li>
 * </ol>
 * 
 */
public class PasswordStreamCipher extends DefaultStreamCipher {
	/**
	 * Must be non-null: deriveKey calls password.toCharArray().
	 */
	private String password;

	public PasswordStreamCipher(String password) {
		this.password = password;
	}

	@Override
	public void encryptStream(InputStream inputStream, OutputStream outputStream, SecretKey keyToCombineWithPassword) throws IOException, InvalidKeyException, NoSuchAlgorithmException,
			InvalidKeySpecException, NoSuchPaddingException {
		CipherInputStream cryptedInputStream = null;
		DigestOutputStream outputStreamWithDigest = null;
		try {
			// The key passed in is never used in this implementation.
			Cipher cipher = null;

			// Generate random salt for the password
			SecureRandom random = new SecureRandom();
			// A fresh 32-byte salt per stream, so the same password gives a different AES key each
			// time.
			byte[] saltBytes = new byte[32];
			random.nextBytes(saltBytes);
			SecretKeySpec aesKey = new SecretKeySpec(deriveKey(password, saltBytes).getEncoded(), "AES");
			cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
			// No IV is supplied, so the cipher generates a random one, read back with getIV().
			cipher.init(Cipher.ENCRYPT_MODE, aesKey);

			cryptedInputStream = new CipherInputStream(inputStream, cipher);
			MessageDigest digest = MessageDigest.getInstance("MD5");
			outputStreamWithDigest = new DigestOutputStream(outputStream, digest);

			// Now write the IV and salt bytes required for random salt and IV
			// for AES
			outputStreamWithDigest.write(cipher.getIV(), 0, cipher.getIV().length);
			// Header is IV then salt, 16 + 32 = 48 bytes, and decryptStream reads them in that
			// order. A 100-byte plaintext gives 48 + 112 = 160 bytes.
			outputStreamWithDigest.write(saltBytes, 0, saltBytes.length);

			copyStream(cryptedInputStream, outputStreamWithDigest);
		} finally {
			// Both streams are closed here, whereas DefaultStreamCipher.encryptStream closes only
			// the output.
			if (inputStream != null)
				inputStream.close();
			if (outputStream != null)
				outputStream.close();
		}
	}

	@Override
	public void decryptStream(InputStream inputStream, OutputStream outputStream, SecretKey keyToCombineWithPassword) {
		CipherInputStream cryptedInputStream = null;
		DigestOutputStream outputStreamWithDigest = null;
		try {
			try {
				// The key passed in is never used in this implementation.
				Cipher cipher = null;

				// This stream is encrypted in CBC mode - get the init vector.
				final int IV_SIZE = 16;
				byte[] iv = new byte[IV_SIZE];
				// Input shorter than the header, including empty input, throws here.
				readHeader(inputStream, iv);

				// Now get the random salt bytes.
				final int SALT_SIZE = 32;
				byte[] saltBytes = new byte[SALT_SIZE];
				readHeader(inputStream, saltBytes);
				SecretKeySpec aesKey = new SecretKeySpec(deriveKey(password, saltBytes).getEncoded(), "AES");
				cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
				cipher.init(Cipher.DECRYPT_MODE, aesKey, new IvParameterSpec(iv));

				cryptedInputStream = new CipherInputStream(inputStream, cipher);
				MessageDigest digest = MessageDigest.getInstance("MD5");
				outputStreamWithDigest = new DigestOutputStream(outputStream, digest);
				copyStream(cryptedInputStream, outputStreamWithDigest);
			} finally {
				if (inputStream != null)
					inputStream.close();
				if (outputStream != null)
					outputStream.close();
			}
		} catch (Throwable t) {
			// Checked exceptions propagate even though the method declares none.
			throw sneakyThrow(t);
		}
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
