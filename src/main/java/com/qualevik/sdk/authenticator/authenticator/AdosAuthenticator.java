/*
 * Base for ADoS authenticators, which take their mode and lock state from the extensions Bundle on
 * each call and not from stored key state. Each authenticate and getCaptureFragment entry follows
 * the same order: register the listener, clear stored extensions, apply the sign timeout, read the
 * mode, report any lock through the listener, and only then pick a capture class by mode and start
 * or build it. The reenrol class is fixed in initialize, which must run before any
 * verifyAndReenrol request. Key management and lock queries are not supported.
 */
package com.qualevik.sdk.authenticator.authenticator;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.qualevik.sdk.authenticator.Authenticator;
import com.qualevik.sdk.authenticator.BundleListener;
import com.qualevik.sdk.authenticator.ClassResolver;
import com.qualevik.sdk.authenticator.R;
import com.qualevik.sdk.authenticator.capture.CaptureActivity;
import com.qualevik.sdk.authenticator.capture.CaptureFragment;
import com.qualevik.sdk.authenticator.exception.AdosModeNotProvidedException;
import com.qualevik.sdk.authenticator.exception.FragmentInitializationException;
import com.qualevik.sdk.authenticator.storage.StorageUtils;
import com.qualevik.sdk.authenticator.support.AuthBroadcastManager;
import com.qualevik.sdk.crypto.exception.SecurityFactoryException;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.NoSuchPaddingException;

public abstract class AdosAuthenticator extends BaseAuthenticator implements BundleListener {
	
	/**
	 * Set once in initialize and read through getReenrolFragmentClass, so a subclass override of
	 * that getter takes precedence over this field.
	 */
	private Class reenrolFragmentClass;

	@Override
	protected Class<?> getDefaultCaptureClass() {
		return CaptureActivity.class;
	}
	
	@Override
	protected boolean usesFragmentFlow() {
		// ADoS picks between the activity, fragment and reenrol classes by the requested mode, so
		// it has no single fragment-flow flag to report.
		throw new UnsupportedOperationException("ADoS authenticators do not support this operation.");
	}
	
	/**
	 * Turns a missing reenrol class into error 2008. getCaptureFragment rethrows this error with
	 * its code unchanged, and authenticate lets it propagate to the caller.
	 */
	protected Class getVerifyAndReenrolClass() throws FragmentInitializationException {
		Class clazz = getReenrolFragmentClass();
		if (clazz == null) {
			throw new FragmentInitializationException(2008,
					"Authenticator does not support verify and reenrol.");
		}
		return clazz;
	}
	
	protected Class getReenrolFragmentClass() { return reenrolFragmentClass; }
	
	@Override
	protected void initialize(Context context, ClassResolver classResolver, Bundle extensions) {
		// A mapping from the resolver takes precedence over getDefaultReenrolFragmentClass(). If both
		// are null, verifyAndReenrol is unsupported.
		Class activityMappingClass = classResolver.getActivityClass(getFactor(), getType());
		reenrolFragmentClass = (activityMappingClass == null) ? getDefaultReenrolFragmentClass() : activityMappingClass;
		// The field is assigned before the superclass initializes, so the reenrol class is already
		// set by the time the superclass setup runs.
		super.initialize(context, classResolver, extensions);
	}

	@Override
	public void onResult(@Nullable Bundle result) {
		// A null result is replaced by an empty Bundle so the handler id can still be attached to
		// it.
		if (result == null) {
			result = new Bundle();
		}
		result.putString("ExtHandleId", getHandlerId());
		// Any result, even an empty one, is broadcast under the failure action, with the handler
		// id telling receivers which registered listener it belongs to.
		AuthBroadcastManager.getInstance(getContext()).send("AdosUserAuthFailed", result);
	}
	
	@Override
	public void authenticate(String alias, Bundle extensions, Authenticator.AuthenticatorListener listener) throws Exception {
		if (!isAvailable()) {
			throw new Exception("Not supported");
		} else {
			registerHandler(listener);

			// Clear the stored extensions.
			StorageUtils.clearBundle(getContext(), "extensions");

			applyLockSettings(extensions);
			
			// Mode and DEK are checked before the lock. A locked request that lacks a DEK
			// therefore throws, and the listener never gets the lock error.
			String adosMode = getAdosMode(extensions);
			
			// When this returns true the listener has already received error 7, so no capture
			// screen is started.
			if (!handleLockState(extensions, listener)) {
				Class<?> fragmentClass = null;
				// Maps "enrol" to the activity class and "verify" to the fragment class.
				// getAdosMode never returns null, so the switch cannot fail on a null string.
				switch (adosMode) {
					case "enrol":
						fragmentClass = getActivityClass();
						break;
					case "verify":
						fragmentClass = getFragmentClass();
						break;
					case "verifyAndReenrol":
						fragmentClass = getVerifyAndReenrolClass();
						break;
					default:
						throw new Exception("Unrecognized ADoS mode: " + adosMode);
				}
				startActivityForRegistration(fragmentClass, alias, extensions, listener);
			}
		}
	}
	
	@Override
	public void authenticate(Authenticator.KeyEntry[] keys, Bundle extensions, Authenticator.AuthenticatorListener listener) throws Exception {
		if (!isAvailable()) {
			throw new Exception("Not supported");
		} else {
			registerHandler(listener);

			// Clear the stored extensions.
			StorageUtils.clearBundle(getContext(), "extensions");
			
			applyLockSettings(extensions);
			
			String adosMode = getAdosMode(extensions);
			
			if (!handleLockState(extensions, listener)) {
				Class<?> fragmentClass = null;
				switch (adosMode) {
					case "enrol":
						fragmentClass = getActivityClass();
						break;
					case "verify":
						fragmentClass = getFragmentClass();
						break;
					case "verifyAndReenrol":
						fragmentClass = getVerifyAndReenrolClass();
						break;
					default:
						throw new Exception("Unrecognized ADoS mode: " + adosMode);
				}
				startActivityForKeys(fragmentClass, keys, extensions, listener);
			}
		}
	}
	
	/**
	 * Returns false when no lock is present so that the caller continues. A known lock is reported
	 * to the listener and returns true. A malformed or unknown lock throws instead.
	 */
	protected boolean handleLockState(Bundle extensions, Authenticator.AuthenticatorListener listener) throws Exception {
		String lock = extensions.getString("ados.lock", null);
		if (lock == null) {
			return false;
		}
		
		String errorMessage = null;
		
		switch (lock) {
		
			case "TEMPORARY":
				String waitStr = extensions.getString("ados.lock.wait", null);
				if (waitStr == null) {
					throw new Exception("ADoS temporary lock wait time not provided");
				}
				int wait;
				try {
					// The wait must parse as an int. For example, "30" is formatted into the
					// temporary-lock message as 30, while "30s" or an empty string throws.
					wait = Integer.parseInt(waitStr);
				} catch (Exception e) {
					throw new Exception("Invalid ADoS temporary lock wait time: " + waitStr);
				}
				errorMessage = getContext().getString(R.string.authenticator_locked_temp, wait);
				break;
				
			case "PERMANENT":
				errorMessage = getContext().getString(R.string.authenticator_locked);
				break;
				
			default:
				throw new Exception("Unrecognized ADoS lock: " + lock);
		}
		
		listener.onError(this, 7, errorMessage);
		
		return true;
	}
	
	@Override
	public CaptureFragment getCaptureFragment(String alias, Bundle extensions, Authenticator.AuthenticatorListener listener) {
		try {
			if (!isAvailable()) {
				throw new Exception("Not supported");
			} else {
				registerHandler(listener);

				// Clear the stored extensions.
				StorageUtils.clearBundle(getContext(), "extensions");
				
				applyLockSettings(extensions);
				String adosMode = null;
				try {
					// Mode errors, including a missing DEK, are reported as 2008. Other failures
					// fall through to the generic catch and become 2007.
					adosMode = getAdosMode(extensions);
				} catch (Exception e) {
					throw new FragmentInitializationException(2008,
							e.getLocalizedMessage());
				}
				
				if (!handleLockState(extensions, listener)) {
					switch (adosMode) {
						case "enrol":
							return createRegistrationFragment(getActivityClass(), alias, extensions, listener);
						case "verify":
							return createRegistrationFragment(getFragmentClass(), alias, extensions, listener);
						case "verifyAndReenrol":
							return createRegistrationFragment(getVerifyAndReenrolClass(), alias, extensions, listener);
						default:
							throw new Exception("Unrecognized ADoS mode: " + adosMode);
					}
				} else {
					return null;
				}
			}
		} catch (FragmentInitializationException e) {
			throw sneakyThrow(e);
		} catch (Exception e) {
			// Wraps any other failure, such as "Not supported" or an unknown mode, as 2007 with
			// that failure's message.
			throw sneakyThrow(new FragmentInitializationException(2007, e.getLocalizedMessage()));
		}
	}
	
	@Override
	public CaptureFragment getCaptureFragment(Authenticator.KeyEntry[] keys, Bundle extensions, Authenticator.AuthenticatorListener listener) {
		try {
			if (!isAvailable()) {
				throw new Exception("Not supported");
			} else {
				registerHandler(listener);
				
				// Clear the stored extensions.
				StorageUtils.clearBundle(getContext(), "extensions");
				
				applyLockSettings(extensions);
				String adosMode = null;
				try {
					adosMode = getAdosMode(extensions);
				} catch (Exception e) {
					throw new FragmentInitializationException(2008,
							e.getLocalizedMessage());
				}
				
				if (!handleLockState(extensions, listener)) {
					switch (adosMode) {
						case "enrol":
							return createSigningFragment(getActivityClass(), keys, extensions, listener);
						case "verify":
							return createSigningFragment(getFragmentClass(), keys, extensions, listener);
						case "verifyAndReenrol":
							return createSigningFragment(getVerifyAndReenrolClass(), keys, extensions, listener);
						default:
							throw new Exception("Unrecognized ADoS mode: " + adosMode);
					}
				} else {
					return null;
				}
			}
		} catch (FragmentInitializationException e) {
			throw sneakyThrow(e);
		} catch (Exception e) {
			throw sneakyThrow(new FragmentInitializationException(2007, e.getLocalizedMessage()));
		}
	}
	
	@Override
	protected void applyLockSettings(Bundle extensions) 
			throws SecurityFactoryException, IOException, InvalidKeyException, NoSuchAlgorithmException, 
			NoSuchProviderException, InvalidKeySpecException, NoSuchPaddingException {
		// For ADoS this only applies the sign timeout. Lock information is read later by
		// handleLockState from the same extensions.
		setSignTimeout(extensions);
	}
	
	/**
	 * The hint wins over the mode. With mode "enrol" and hint "verify" the result is "verify".
	 * Having either one is enough, but a DEK byte array is always required.
	 */
	protected String getAdosMode(Bundle extensions) throws Exception {
	
		String mode = extensions.getString("ados.mode", null);
		String hint = extensions.getString("ados.mode.hint", null);
		
		if(mode == null && hint == null) {
			throw new AdosModeNotProvidedException("Neither of ADoS mode extension nor capture mode hint was provided");
		} else if(extensions.getByteArray("dek") == null) {
			throw new Exception("ADoS DEK not provided");
		} else if(hint != null) {
			return hint;
		} else {
			return mode;
		}
	}

	@Override
	public boolean hasValidKey(String alias) {
		// ADoS keeps no per-alias keys, so this and removeKeys throw instead of answering.
		throw new UnsupportedOperationException("ADoS authenticators do not support this operation.");
	}
	
	@Override
	public boolean removeKeys(String alias) {
		throw new UnsupportedOperationException("ADoS authenticators do not support this operation.");
	}

	protected Class<?> getDefaultReenrolFragmentClass() {
		return null;
	}

	@Override
	public boolean isLocked() {
		// Lock state arrives per request in the extensions, so this and the other lock queries
		// below throw.
		throw new UnsupportedOperationException("ADoS authenticators do not support this operation.");
	}
	
	@Override
	public long getLockExpiry() {
		throw new UnsupportedOperationException("ADoS authenticators do not support this operation.");
	}

	@Override
	public Authenticator.Lock getLockState() {
		throw new UnsupportedOperationException("ADoS authenticators do not support this operation.");
	}

	@Override
	public Authenticator.Type getType() {
		return Authenticator.Type.ADOS;
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased, so no check happens at runtime. The RuntimeException return
		// type lets callers write "throw sneakyThrow(e)", which the compiler accepts as ending the
		// method.
		throw (T) thrown;
	}
}
