/*
 * Keeps named key blobs as encrypted files in the app's private files directory, all sealed with
 * one cipher and key given at construction. storeKey streams the data through the cipher into the
 * file, and loadKey streams it back out decrypted. encryptData and decryptData use the same cipher
 * and key on byte arrays without touching any file.
 */
package com.qualevik.sdk.crypto.storage;

import android.content.Context;

import com.qualevik.sdk.crypto.CipherOperations;
import com.qualevik.sdk.crypto.TeeKeyStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

/**
 * Stores encrypted key material in the app's private files.
 */
public class SoftwareStorage implements TeeKeyStore {

	private Context context;
	private CipherOperations cipher;
	private SecretKey key;

	public SoftwareStorage(Context context, CipherOperations cipher, SecretKey key) {
		this.context = context;
		this.cipher = cipher;
		this.key = key;
	}

	public String getName() {
		return "Software";
	}

	public void storeKey(final String name, byte[] data) throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException, NoSuchPaddingException {
		// The name is used as a file name, so MODE_PRIVATE overwrites an earlier blob stored under
		// it, and openFileOutput rejects a name containing a path separator.
		FileOutputStream outStream = context.openFileOutput(name, Context.MODE_PRIVATE);
		ByteArrayInputStream inStream = new ByteArrayInputStream(data);
		cipher.encryptStream(inStream, outStream, key);
	}

	public byte[] loadKey(final String name) throws FileNotFoundException {
		// openFileInput throws FileNotFoundException when no blob is stored under this name.
		FileInputStream inStream = context.openFileInput(name);
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		cipher.decryptStream(inStream, outStream, key);
		return outStream.toByteArray();
	}

	public byte[] encryptData(byte[] plainText) throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException, NoSuchPaddingException {
		return cipher.encrypt(plainText, key);
	}

	@Override
	public boolean deleteKey(final String name) {
		return context.deleteFile(name);
	}

	@Override
	public byte[] decryptData(final byte[] cipherText) {
		return cipher.decrypt(cipherText, key);
	}

	@Override
	public boolean hasKey(String name) {
		// getFilesDir is the directory openFileOutput writes to, so this finds files made by
		// storeKey.
		File file = new File(context.getFilesDir(), name);
		return file.exists();
	}
}
