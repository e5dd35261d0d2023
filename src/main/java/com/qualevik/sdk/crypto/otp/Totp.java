/*
 * Turns wall-clock time into an Hotp counter by dividing epoch milliseconds by a fixed step, so
 * every instant within one step gives the same password. The defaults are a 30-second step, 6
 * digits and HmacSHA1.
 */
package com.qualevik.sdk.crypto.otp;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class Totp extends Hotp {

	public static final String SHA1_ALGORITHM = "HmacSHA1";
	public static final String SHA256_ALGORITHM = "HmacSHA256";
	public static final String SHA512_ALGORITHM = "HmacSHA512";

	private final long timeStepMillis;


	public Totp() throws NoSuchAlgorithmException {
		this(30L, TimeUnit.SECONDS);
	}

	public Totp(long timeStep, TimeUnit unit) throws NoSuchAlgorithmException {
		this(timeStep, unit, DEFAULT_DIGITS);
	}

	public Totp(long timeStep, TimeUnit unit, int digits) throws NoSuchAlgorithmException {
		this(timeStep, unit, digits, SHA1_ALGORITHM);
	}

	public Totp(long timeStep, TimeUnit unit, int digits, String algorithm) throws NoSuchAlgorithmException {
		super(digits, algorithm);
		// The step is converted once to milliseconds, so a sub-millisecond step becomes 0 and
		// generateAt then throws ArithmeticException.
		this.timeStepMillis = unit.toMillis(timeStep);
	}

	public int generateAt(Key key, Date date) throws InvalidKeyException {
		// With a 30-second step, 59,999 ms gives counter 1 and 60,000 ms gives counter 2.
		return generate(key, date.getTime() / timeStepMillis);
	}

	public long getTimeStep(TimeUnit unit) {
		// Converting back truncates: a 30,000 ms step read in MINUTES gives 0.
		return unit.convert(this.timeStepMillis, TimeUnit.MILLISECONDS);
	}
}
