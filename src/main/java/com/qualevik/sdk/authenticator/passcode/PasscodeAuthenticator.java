/*
 * Baseline passcode authenticator built on AdosAuthenticator. It always reports itself available,
 * uses the PASSCODE factor and software protection, and has PinFragment and
 * RegisterPasscodeFragment as its default UI classes.
 */
package com.qualevik.sdk.authenticator.passcode;

import android.content.Context;
import android.os.Bundle;

import com.qualevik.sdk.authenticator.Authenticator;
import com.qualevik.sdk.authenticator.ClassResolver;
import com.qualevik.sdk.authenticator.ExtendedAuthenticator;
import com.qualevik.sdk.authenticator.authenticator.AdosAuthenticator;
import com.qualevik.sdk.authenticator.capture.PinFragment;
import com.qualevik.sdk.authenticator.capture.RegisterPasscodeFragment;

public class PasscodeAuthenticator extends AdosAuthenticator {

	@Override
	public boolean isAvailable() {
		return true;
	}
	
	@Override
	public Authenticator.Factor getFactor() {
		return Authenticator.Factor.PASSCODE;
	}
	
	
	@Override
	public String getId() {
		return "7f9e554e-1898-4d60-804e-e4980c7c6794";
	}
	
	@Override
	public Authenticator.Protection getProtection() {
		return Authenticator.Protection.SOFTWARE;
	}
	
	@Override
	public String getName() {
		return "Acme ADoS Passcode";
	}
	
	@Override
	public String getDescription() {
		return "Acme ADoS Passcode Authenticator";
	}
	
	@Override
	public int getVersionCode() {
		return 1;
	}
	
	@Override
	public String getVersion() {
		return "1.0.0.0";
	}

	/**
	 * Initialization runs synchronously inside start, so the listener is called before start
	 * returns. Any Throwable is reported through onError, including one thrown by onComplete
	 * itself.
	 */
	@Override
	public void start(Context context, Bundle bundle, ClassResolver classResolver, ExtendedAuthenticator.CompletionListener listener) {
		try {
			initialize(context, classResolver, bundle);
			listener.onComplete();
		} catch (Throwable t) {
			listener.onError(t);
		}
	}

	@Override
	protected Class<?> getDefaultFragmentClass() {
		return PinFragment.class;
	}

	@Override
	protected Class<?> getDefaultActivityClass() {
		return RegisterPasscodeFragment.class;
	}

	/**
	 * Lists weak.codes as the single allowed file name.
	 */
	@Override
	protected String[] getAllowedFiles() {
		return new String[]{"weak.codes"};
	}

}
