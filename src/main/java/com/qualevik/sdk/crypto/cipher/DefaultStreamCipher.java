package com.qualevik.sdk.crypto.cipher;

import com.qualevik.sdk.crypto.CipherOperations;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * <p>
 * An encrypt/decrypt implementation using AES in CBC mode, with PKCS7 padding given an AES key.<br>
 * This cipher implementation uses a stream model.
 * </p>
 * <p>
 * The format of a typical secured input stream/file is:
 * </p>
 * <ol>
 * <li>16 bytes - initialisation vector for AES only</li>
 * <li>data...</li>
 * </ol>
 * 
 * @see PasswordStreamCipher
 */
public class DefaultStreamCipher implements CipherOperations {

	/**
	 * Transformation used when none is set.
	 */
	private static String defaultTransformation = "AES/CBC/PKCS7Padding";
	/**
	 * A null transformation or provider falls back to the default transformation and the default
	 * provider lookup.
	 */
	private String transformation;
	private static String defaultDigest = "MD5";
	private String digestAlgorithm;
	private String provider;

	/**
	 * @return The set transformation, or the default one if left unset.
	 */
	private String getTransformation() {
		if (transformation != null) {
			return transformation;
		} else {
			return defaultTransformation;
		}
	}

	/**
	 * @return The set digest algorithm, or the default one if left unset.
	 */
	private String getDigestAlgorithm() {
		if (digestAlgorithm != null) {
			return digestAlgorithm;
		} else {
			return defaultDigest;
		}
	}

	/**
	 * @see CipherOperations#deriveKey
	 */
	@Override
	public SecretKey deriveKey(String password, byte[] salt) throws NoSuchAlgorithmException, InvalidKeySpecException {
		// PBKDF2-HMAC-SHA1, 1000 iterations, 256 bits, giving a 32-byte AES-256 key. Changing any
		// parameter makes existing password streams undecryptable.
		KeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 1000, 256);
		SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
		SecretKey tmp = factory.generateSecret(spec);
		return new SecretKeySpec(tmp.getEncoded(), "AES");
	}

	/**
	 * @see CipherOperations#encryptStream
	 */
	@Override
	public void encryptStream(InputStream inputStream, OutputStream outputStream, SecretKey key) throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException,
			InvalidKeySpecException, NoSuchPaddingException {
		CipherInputStream cryptedInputStream = null;
		DigestOutputStream outputStreamWithDigest = null;
		try {
			Cipher cipher = null;
			cipher = createConfiguredCipher();
			// No IV is given, so the cipher generates one. It is written unencrypted ahead of the
			// ciphertext.
			cipher.init(Cipher.ENCRYPT_MODE, key);

			cryptedInputStream = new CipherInputStream(inputStream, cipher);
			MessageDigest digest = MessageDigest.getInstance(getDigestAlgorithm());
			outputStreamWithDigest = new DigestOutputStream(outputStream, digest);

			// Now write the IV bytes required
			outputStreamWithDigest.write(cipher.getIV(), 0, cipher.getIV().length);

			copyStream(cryptedInputStream, outputStreamWithDigest);
		} finally {
			// Only the output is closed. The input stream is left to the caller.
			if (outputStream != null)
				outputStream.close();
		}
	}

	/**
	 * Sets the digest algorithm to use instead of the default MD5.
	 * 
	 * @param digestAlgorithm
	 */
	public void setDigestAlgorithm(String digestAlgorithm) {
		this.digestAlgorithm = digestAlgorithm;
	}

	/**
	 * Copies the cipher stream to the output stream and flushes it.
	 * 
	 * @param cryptedInputStream
	 * @param outputStreamWithDigest
	 * @throws IOException
	 */
	protected void copyStream(CipherInputStream cryptedInputStream, OutputStream outputStreamWithDigest) throws IOException {
		byte[] buffer = new byte[1024];
		int count;
		// CipherInputStream returns the padded final block before -1, so the whole ciphertext or
		// plaintext is copied.
		while ((count = cryptedInputStream.read(buffer)) != -1) {
			outputStreamWithDigest.write(buffer, 0, count);
		}
		outputStreamWithDigest.flush();
	}

	private Cipher createConfiguredCipher() throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException {
		Cipher result;
		if (provider == null) {
			result = Cipher.getInstance(getTransformation());
		} else {
			result = Cipher.getInstance(getTransformation(), provider);
		}
		return result;
	}

	@Override
	public byte[] encrypt(byte[] data, SecretKey key) throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException, NoSuchPaddingException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Closing a ByteArrayOutputStream has no effect, so toByteArray still works after
		// encryptStream closes it. A 100-byte input pads to 112 bytes, giving 16 + 112 = 128
		// bytes.
		encryptStream(new ByteArrayInputStream(data), baos, key);
		return baos.toByteArray();
	}

	/**
	 * @see CipherOperations#decryptStream
	 */
	@Override
	public void decryptStream(InputStream inputStream, OutputStream outputStream, SecretKey key) {
		CipherInputStream cryptedInputStream = null;
		DigestOutputStream outputStreamWithDigest = null;
		try {
			try {
				Cipher cipher = null;

				// This stream is encrypted in CBC mode - get the init vector.
				final int IV_SIZE = 16;
				byte[] iv = new byte[IV_SIZE];
				// Input shorter than 16 bytes, including empty input, throws here.
				readHeader(inputStream, iv);

				cipher = createConfiguredCipher();
				// The key must allow the configured transformation. Keys made by CipherKeyManager
				// in the AndroidKeyStore allow only CBC with PKCS7 padding.
				cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));

				cryptedInputStream = new CipherInputStream(inputStream, cipher);
				MessageDigest digest = MessageDigest.getInstance(getDigestAlgorithm());
				outputStreamWithDigest = new DigestOutputStream(outputStream, digest);
				copyStream(cryptedInputStream, outputStreamWithDigest);
			} finally {
				if (inputStream != null)
					inputStream.close();
				if (outputStream != null)
					outputStream.close();
			}
		} catch (Throwable t) {
			// Rethrows checked exceptions unchanged, so callers can receive IOException and crypto
			// exceptions that are not declared.
			throw sneakyThrow(t);
		}
	}

	/** Fills the buffer from the stream, which may deliver it in parts; a stream that ends first throws. */
	protected static void readHeader(InputStream inputStream, byte[] buffer) throws Exception {
		int read = 0;
		int n;
		while (read < buffer.length && (n = inputStream.read(buffer, read, buffer.length - read)) != -1) {
			read += n;
		}
		if (read != buffer.length) {
			throw new Exception();
		}
	}

	@Override
	public byte[] decrypt(byte[] data, SecretKey key) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		decryptStream(new ByteArrayInputStream(data), baos, key);
		return baos.toByteArray();
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
