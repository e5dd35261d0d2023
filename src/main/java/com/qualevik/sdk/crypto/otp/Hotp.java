/*
 * Produces counter-based one-time passwords: an HMAC of the 8-byte counter is cut down to a 31-bit
 * integer and reduced modulo 10^digits. The constructor accepts only 6, 7 or 8 digits and checks
 * the MAC algorithm up front. generate builds a new Mac for every call.
 */
package com.qualevik.sdk.crypto.otp;

import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;

public class Hotp {
	public static final int DEFAULT_DIGITS = 6;

	public static final String HMAC_SHA1_ALGORITHM = "HmacSHA1";
	private final int modulus;
	private final int digits;
	private final String algorithm;

	public Hotp() throws NoSuchAlgorithmException {
		this(DEFAULT_DIGITS);
	}

	public Hotp(int digits) throws NoSuchAlgorithmException {
		this(digits, HMAC_SHA1_ALGORITHM);
	}

	protected Hotp(int digits, String algorithm) throws NoSuchAlgorithmException {
		boolean valid = false;
		int mod;
		// Maps the digit count to its modulus, so 7 gives 10,000,000, and any other count throws
		// IllegalArgumentException.
		switch(digits) {
			case 6:
				mod = 1000000;
				valid = true;
				break;
			case 7:
				mod = 10000000;
				valid = true;
				break;
			case 8:
				mod = 100000000;
				valid = true;
				break;
			default:
				mod = 0;
		}

		if(!valid) {
			throw new IllegalArgumentException("Password length must be between 6 and 8 digits.");
		} else {
			this.modulus = mod;
			this.digits = digits;
			// The result is discarded: the call makes an unsupported algorithm fail here with
			// NoSuchAlgorithmException rather than later in generate.
			Mac.getInstance(algorithm);
			this.algorithm = algorithm;
		}
	}

	public int getDigits() {
		return this.digits;
	}

	public int generate(Key key, long counter) throws InvalidKeyException {
		Mac mac;
		try {
			mac = Mac.getInstance(this.algorithm);
			mac.init(key);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}

		ByteBuffer buffer = ByteBuffer.allocate(8);
		// The counter fills all 8 bytes in big-endian order, which is ByteBuffer's default.
		buffer.putLong(0, counter);
		byte[] hash = mac.doFinal(buffer.array());
		// Dynamic truncation: take 4 bytes at the offset given by the low nibble of the last byte.
		int offset = hash[hash.length - 1] & 15;

		// The buffer is reused: its first four bytes take the hash bytes, which are then read back
		// as a big-endian int. With a 20-byte SHA-1 hash the largest offset, 15, reads up to index
		// 18.
		for(int i = 0; i < 4; ++i) {
			buffer.put(i, hash[i + offset]);
		}

		// The mask clears the sign bit, so 0x50EF7F19 = 1357872921 gives 872921 with 6 digits. The
		// result is an int, so a code like 12345 must be left-padded to getDigits() width to read
		// 012345.
		return (buffer.getInt(0) & 2147483647) % this.modulus;
	}

	public String getAlgorithm() {
		return this.algorithm;
	}
}
