/*
 * Transforms text by XOR-ing every byte with one pattern byte, then encodes the result through
 * TextCodec. Because XOR-ing twice with the same byte restores the input, decryption decodes the
 * text and reuses encrypt. A pattern must be set with setPattern, or supplied as a Byte through
 * the map, before use, or getPattern fails. main runs a round trip with pattern 0x6.
 */
package com.evnevo.Tools.encrypt;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import util.codec.TextCodec;

public class XorCipher extends BaseCipher {

	public static final String PATTERN_NAME = "Pattern";
	
	public XorCipher(){
		super();
	}
	
	public XorCipher(Map properties){
		super(properties);
	}
	
	public static void main (String[] args){
		try {
			XorCipher cipher = new XorCipher();
			cipher.setPattern((byte)0x6);
			String plainText = "ASfasdgadsfhdfhsfgnhoshn45kjbgojb";
			String encryptText = cipher.encrypt(plainText);
			System.out.println(plainText);
			System.out.println(encryptText);
			String resultText = cipher.decrypt(encryptText);
			System.out.println(resultText);
		} catch (ExcryptException e) {
			e.printStackTrace();
		}
		
	}
	
	public byte getPattern(){
		// The stored value must be a Byte: a missing entry throws NullPointerException and an
		// Integer throws ClassCastException.
		return ((Byte)properties.get(PATTERN_NAME)).byteValue();
	}
	

	@Override
	public String encrypt(String plainText) {
		return TextCodec.encode(encrypt(plainText.getBytes()));
	}
	
	@Override
	public String encrypt(String plainText,String charset) throws UnsupportedEncodingException{
		return TextCodec.encode(encrypt(plainText.getBytes(charset)));
	}

	public void setPattern(byte pattern){
		properties.put(PATTERN_NAME,new Byte(pattern));
	}
	
	/**
	 * Serves both directions, since XOR with the same pattern is its own inverse.
	 */
	public byte[] encrypt(byte[] byteArr){
		return xor(byteArr,getPattern());
	}
	protected byte[] xor(byte[] originArr,byte pattern){
		byte[] resultArr = new byte[originArr.length];
		for (int i = 0;i < originArr.length;++i){
			byte originByte = originArr[i];
			// The operands widen to int and byteValue keeps the low 8 bits, e.g. 'A' 0x41 ^ 0x06
			// gives 0x47 'G', and (byte)0x80 ^ 0x06 gives int 0xFFFFFF86, hence byte 0x86.
			byte resultByte =  new Integer(originByte^pattern).byteValue();
			resultArr[i] = resultByte;
		}
		return resultArr;
	}

	@Override
	public String decrypt(String encryptText) {
		byte[] byteArr = TextCodec.decode(encryptText);
		// XOR with the same pattern restores the original bytes
		byteArr = encrypt(byteArr);
		// Decoding uses the default charset, matching the default-charset encrypt(String).
		return new String(byteArr);
	}
	
	@Override
	public String decrypt(String encryptText,String charset) throws UnsupportedEncodingException{
		byte[] byteArr = TextCodec.decode(encryptText);
		byteArr = encrypt(byteArr);
		// Unlike AesCipher, an unknown charset here escapes as UnsupportedEncodingException rather
		// than ExcryptException.
		return new String(byteArr,charset);
	}
}
