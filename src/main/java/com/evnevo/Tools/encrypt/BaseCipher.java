/*
 * Base for the string ciphers, holding a properties map that subclasses read their key or pattern
 * from, plus hex helpers. The map constructor copies the given entries into a fresh HashMap, so
 * later changes to the caller's map do not reach the cipher.
 */
package com.evnevo.Tools.encrypt;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public abstract class BaseCipher {
	Map properties = null;
	public BaseCipher(){
		properties = new HashMap();
	}
	
	public BaseCipher(Map properties){
		this();
		this.properties.putAll(properties);
	}

	protected static String toHex(byte[] buf) {
		if (buf == null)
			return null;
		int l = buf.length;
		String out = "";
		for (int i = 0; i < l; i++) {
			// The byte is masked to 0..255 and padded to two digits, e.g. -1 gives "ff" and 10
			// gives "0a".
			out += (((buf[i] & 0xff) < 0x10) ? "0" : "") + Integer.toHexString(buf[i] & 0xff);
		}
		return out;
	}

	protected static byte[] fromHex(String hex) {
		if (hex == null)
			return null;
		if (hex.length() < 2)
			return null;
		// An odd trailing character is dropped, e.g. "abc" gives the single byte 0xab; a non-hex
		// pair throws NumberFormatException.
		int nLen = hex.length() / 2;
		byte[] b = new byte[nLen];
		for (int i = 0; i < nLen; i++) {
			b[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return b;
	}
	public abstract String encrypt(String plainText) throws ExcryptException;
	public abstract String encrypt(String plainText,String charset) throws ExcryptException,UnsupportedEncodingException;
	public void put(String name,Object value){
		properties.put(name,value);
	}
	
	public abstract String decrypt(String encryptText) throws ExcryptException;
	public abstract String decrypt(String encryptText,String charset) throws ExcryptException,UnsupportedEncodingException;
	public Object get(String name){
		return properties.get(name);
	}
}
