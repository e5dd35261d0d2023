/*
 * Defines the contract that each authentication factor implements. It covers availability and
 * descriptive getters, lock and status queries, key creation, lookup, signing and removal, and two
 * parallel ways to run a flow. One way is keyed by a user id and the other by an array of KeyEntry
 * values. Results arrive asynchronously through AuthenticatorListener. completeCapture passes the
 * caller's success flag back to the authenticator and reports through CompletionCallback once it
 * has finished. The nested enums classify factors, protection levels, lock states and
 * authenticator kinds.
 */
package com.qualevik.sdk.authenticator;

import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.qualevik.sdk.authenticator.capture.CaptureFragment;
import com.qualevik.sdk.authenticator.exception.FragmentInitializationException;
import com.qualevik.sdk.crypto.exception.SecurityFactoryException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.NoSuchPaddingException;

public interface Authenticator {

	/**
	 * Receives the outcome of a flow. Each callback passes the authenticator back, so one listener
	 * can serve several factors. Errors carry an AuthenticatorErrorCodes value, for example
	 * ERROR_NO_KEYS with the message No keys.
	 */
	interface AuthenticatorListener {
		
		void onResult(Authenticator authenticator, Bundle result);
		void onError(Authenticator authenticator, int errorCode, String message);
		void onMessage(Authenticator authenticator, String message);
		void onKeys(Authenticator authenticator, String[] keyAliases);
		
	}
	
	interface CompletionCallback {
		void onComplete();
	}

	/**
	 * AuthenticatorRegistry scans values() in this declaration order, so the lists of available
	 * factors it builds follow the same order.
	 */
	enum Factor {
		FACE, VOICE, PASSCODE, FINGERPRINT, PATTERN, SILENT, LOCATION, EYE, HAND,
		/**
		 * OTP and UNSUPPORTED return null from next, which ends any walk. UNSUPPORTED is declared
		 * last, so the default body would index one past the end of values().
		 */
		OTP {
			@Override
			public Factor next() {
				return null;
			}
		}, UNSUPPORTED {
			@Override
			public Factor next() {
				return null;
			}
		};

		/**
		 * Returns the factor declared directly after this one. For example, FACE.next() is VOICE,
		 * and HAND.next() is OTP, whose own override then yields null.
		 */
		public Factor next() {
			return values()[ordinal() + 1];
		}
	}

	enum Protection {
		HARDWARE, SOFTWARE, TEE
	}

	enum Lock {
		TEMPORARY, PERMANENT, UNLOCKED
	}

	enum Type {
		STANDARD, ADOS
	}

	/**
	 * Pairs a key alias with the user whose key store holds it. The one-argument constructor
	 * leaves userId null. AdosSrpPasscodeAuthenticator looks up each entry's store by userId and
	 * keeps the alias only if that store has the key.
	 */
	class KeyEntry {
		
		private String keyAlias;
		private String userId;

		public KeyEntry(String keyAlias) {
			this.keyAlias = keyAlias;
		}

		public KeyEntry(String keyAlias, String userId) {
			this.keyAlias = keyAlias;
			this.userId = userId;
		}

		public String getKeyAlias() {
			return keyAlias;
		}
		
		public void setKeyAlias(String keyAlias) {
			this.keyAlias = keyAlias;
		}
		
		public String getUserId() {
			return userId;
		}
		
		public void setUserId(String userId) {
			this.userId = userId;
		}
		
	}
	
	boolean isAvailable();
	Factor getFactor();
	String getId();
	Protection getProtection();
	String getName();
	String getDescription();
	int getVersionCode();
	String getVersion();
	void cancel();
	boolean isLocked();
	long getLockExpiry();
	Lock getLockState();
	String getStatusCode();
	String getRetriesRemaining();
	String getErrorCode();
	Protection getProtectionLevel();
	Type getType();
	String getErrorMessage();
	String getLastVerifyTime();
	Bundle getInfo();
	Bitmap getCaptureImage();
	void reset() throws SecurityFactoryException, FileNotFoundException;

	/**
	 * Runs a flow for one user id. The options Bundle may be null, and the outcome arrives on the
	 * listener.
	 */
	void authenticate(String userId, @Nullable Bundle options, AuthenticatorListener listener) throws Exception;
	/**
	 * Same as above, but for a set of candidate keys, each of which may belong to a different
	 * user.
	 */
	void authenticate(KeyEntry[] keys, @Nullable Bundle options, AuthenticatorListener listener) throws Exception;
	/**
	 * The success flag is the caller's verdict on the capture. The callback signals that the
	 * authenticator has finished handling it.
	 */
	void completeCapture(boolean success, @Nullable Bundle options, CompletionCallback callback);
	
	boolean hasKey(String keyAlias);
	boolean hasKeyForUser(String userId, String keyAlias);
	boolean hasValidKey(String keyAlias) throws SecurityFactoryException, IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException, NoSuchPaddingException;
	boolean createKey(String userId, String keyAlias, boolean invalidateExisting) throws SecurityFactoryException, IOException, CertificateException;
	byte[] signWithKey(String userId, String keyAlias, byte[] dataToSign) throws SecurityFactoryException, IOException, InvalidKeyException, NoSuchAlgorithmException, SignatureException, UnrecoverableKeyException, CertificateException;
	byte[] sign(String keyAlias, byte[] dataToSign) throws SecurityFactoryException, IOException, InvalidKeyException, NoSuchAlgorithmException, SignatureException, UnrecoverableKeyException, CertificateException;
	byte[] getPublicKey(String keyAlias) throws SecurityFactoryException, IOException, CertificateException;
	byte[] getPublicKeyForUser(String userId, String keyAlias) throws SecurityFactoryException, IOException, CertificateException;
	boolean removeKeys(String keyAlias) throws SecurityFactoryException, IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException, NoSuchPaddingException;
	boolean deleteKey(String keyAlias, boolean invalidateExisting) throws SecurityFactoryException, IOException, CertificateException;

	/**
	 * Returns a fragment hosting the capture UI instead of running the flow directly.
	 * FactorPagerAdapter picks this form or the key-array form according to its mode.
	 */
	CaptureFragment getCaptureFragment(String userId, @Nullable Bundle options, AuthenticatorListener listener) throws FragmentInitializationException;
	CaptureFragment getCaptureFragment(KeyEntry[] keys, @Nullable Bundle options, AuthenticatorListener listener) throws FragmentInitializationException;

}
