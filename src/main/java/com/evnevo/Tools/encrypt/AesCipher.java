/*
 * Encrypts and decrypts strings with AES in ECB mode with PKCS5 padding, turning the ciphertext
 * bytes into text through TextCodec and back. The key lives in the inherited properties map under
 * KEY_NAME, as either a byte array or a String. Each encrypt or decrypt call builds a new
 * SecretKeySpec and Cipher from the current key, so a setKey or put takes effect on the next call.
 * The checked cryptographic exceptions, and IllegalStateException, are rethrown as
 * ExcryptException with a null message.
 */
package com.evnevo.Tools.encrypt;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import util.codec.TextCodec;

public class AesCipher extends BaseCipher {

	/**
	 * PKCS5 padding always adds 1 to 16 bytes, so the ciphertext length is the plaintext length
	 * rounded up to the next multiple of 16, e.g. 20 bytes become 32 and 16 bytes become 32.
	 */
	public static final String TRANSFORMATION = "AES/ECB/PKCS5PADDING";

	public static final String ALGORITHM = "AES";

	public static final String KEY_NAME = "Key";
	
	public AesCipher(){
		super();
	}
	
	public AesCipher(Map properties){
		super(properties);
	}
	
	/**
	 * The implicit super() call creates the empty map before setKey writes into it.
	 */
	public AesCipher (byte[] key){
		this.setKey(key);
	}
	public static void main (String[] args){
		
		
	}

	@Override
	public String encrypt(String plainText) throws ExcryptException {
		try {
			// AES accepts only 16, 24 or 32 byte keys; any other length makes cipher.init throw
			// InvalidKeyException, which is wrapped below.
			SecretKeySpec secretKey = new SecretKeySpec(getKey(),ALGORITHM);
			
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			
			cipher.init(Cipher.ENCRYPT_MODE,secretKey);
			// getBytes() uses the platform default charset, so decrypt(String) must run under the
			// same default for the text to come back unchanged.
			byte[] out = plainText.getBytes();
			byte[] encrypt = cipher.doFinal(out);
			return TextCodec.encode(encrypt);
		} catch (InvalidKeyException e) {
			throw new ExcryptException(null,e);
		} catch (NoSuchAlgorithmException e) {
			throw new ExcryptException(null,e);
		} catch (NoSuchPaddingException e) {
			throw new ExcryptException(null,e);
		} catch (IllegalBlockSizeException e) {
			throw new ExcryptException(null,e);
		} catch (IllegalStateException e) {
			throw new ExcryptException(null,e);
		} catch (BadPaddingException e) {
			throw new ExcryptException(null,e);
		}
	}
	
	@Override
	public String encrypt(String plainText,String charset) throws ExcryptException,UnsupportedEncodingException {
		try {
			SecretKeySpec secretKey = new SecretKeySpec(getKey(),ALGORITHM);
			
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			
			cipher.init(Cipher.ENCRYPT_MODE,secretKey);
			// An unknown charset name throws UnsupportedEncodingException here, outside the caught
			// types, so it reaches the caller unwrapped as the signature declares.
			byte[] out = plainText.getBytes(charset);
			byte[] encrypt = cipher.doFinal(out);
			return TextCodec.encode(encrypt);
		} catch (InvalidKeyException e) {
			throw new ExcryptException(null,e);
		} catch (NoSuchAlgorithmException e) {
			throw new ExcryptException(null,e);
		} catch (NoSuchPaddingException e) {
			throw new ExcryptException(null,e);
		} catch (IllegalBlockSizeException e) {
			throw new ExcryptException(null,e);
		} catch (IllegalStateException e) {
				throw new ExcryptException(null,e);
		} catch (BadPaddingException e) {
			throw new ExcryptException(null,e);
		}
	}
	public void setKey (byte[] key){
		properties.put(KEY_NAME,key);
	}
	
	public byte[] getKey(){
		// A byte array is returned as stored; a String is converted with the default charset; any
		// other type throws ClassCastException and a missing key throws NullPointerException.
		Object key = properties.get(KEY_NAME);
		if (key instanceof byte[]) {
			return (byte[])key;
		}
		return ((String)key).getBytes();
	}

	@Override
	public String decrypt(String encryptText)throws ExcryptException {
		try {
			SecretKeySpec secretKey = new SecretKeySpec(getKey(),ALGORITHM);
			
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			
			cipher.init(Cipher.DECRYPT_MODE,secretKey);
			byte[] out = TextCodec.decode(encryptText);
			// Input whose length is not a multiple of 16 gives IllegalBlockSizeException; a wrong
			// key or altered data usually gives BadPaddingException.
			byte[] encrypt = cipher.doFinal(out);
			return new String(encrypt);
		} catch (InvalidKeyException e) {
			throw new ExcryptException(null,e);
		} catch (NoSuchPaddingException e) {
			throw new ExcryptException(null,e);
		} catch (IllegalStateException e) {
			throw new ExcryptException(null,e);
		} catch (IllegalBlockSizeException e) {
			throw new ExcryptException(null,e);
		} catch (NoSuchAlgorithmException e) {
			throw new ExcryptException(null,e);
		} catch (BadPaddingException e) {
			throw new ExcryptException(null,e);
		}
	}
	
	@Override
	public String decrypt(String encryptText,String charName) throws ExcryptException {
		try {
			SecretKeySpec secretKey = new SecretKeySpec(getKey(),ALGORITHM);
			
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			
			cipher.init(Cipher.DECRYPT_MODE,secretKey);
			byte[] out = TextCodec.decode(encryptText);
			byte[] encrypt = cipher.doFinal(out);
			return new String(encrypt,charName);
		} catch (IOException e) {
			throw new ExcryptException(null,e);
		} catch (InvalidKeyException e) {
			throw new ExcryptException(null,e);
		} catch (NoSuchPaddingException e) {
			throw new ExcryptException(null,e);
		} catch (IllegalStateException e) {
			throw new ExcryptException(null,e);
		} catch (IllegalBlockSizeException e) {
			throw new ExcryptException(null,e);
		} catch (NoSuchAlgorithmException e) {
			throw new ExcryptException(null,e);
		} catch (BadPaddingException e) {
			throw new ExcryptException(null,e);
		}
	}
	
}
