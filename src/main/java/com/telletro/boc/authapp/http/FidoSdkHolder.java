package com.telletro.boc.authapp.http;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.qualevik.fido.client.sdk.core.FidoSdkFactory;
import com.qualevik.fido.client.sdk.core.IFidoSdk;
import com.qualevik.fido.client.sdk.core.IUafInitialiseCallback;
import com.telletro.boc.sotp.passcode.CaptureFactory;

/**
 * Holds a singleton instance of an IFidoSdk class.
 *
 */
public class FidoSdkHolder {

	/**
	 * The SDK singleton.
	 */
	private static IFidoSdk fidoSdk;
	private static FidoService authStateHandler;
	
	/**
	 * Whether logging is enabled or not.
	 */
	private static final boolean logEnabled = true;
	
	private static Context appContext;
	
	/**
	 * Instantiates the SDK class that implements IFidoSdk, and calls initialise().
	 * May be called more than once, but initialise() is only called
	 * while the SDK is not yet initialised.
	 * @param context The Application Context.
	 * @param callback The callback class that implements IUafInitialiseCallback.
	 */
	public static void initialise(Context context, IUafInitialiseCallback callback) {		
		
		// Fast path without the lock. With a null callback it always takes the locked branch,
		// which does nothing if the SDK is already initialised.
		if ((fidoSdk != null) && (fidoSdk.isInitialised()) && (callback != null)) {
			callback.onUafInitialiseComplete();
		} else {
			synchronized (FidoSdkHolder.class) {
				// Checked again under the lock because another thread may have finished
				// initialising in the meantime.
				if ((fidoSdk != null) && (fidoSdk.isInitialised())) {
					if (callback != null) {
						callback.onUafInitialiseComplete();
					}
				} else {

					Bundle config = new Bundle();
					if (logEnabled) {
						config.putString("com.qualevik.sdk.log", "true");
					}
					config.putString("com.qualevik.sdk.supportNativeAuthenticators", 
							"EMBEDDED_AND_NATIVE");

					// Native clients are ignored on Huawei devices from API level 28
					if (Build.MANUFACTURER.equalsIgnoreCase("huawei") && Build.VERSION.SDK_INT >=28){

						config.putString("com.qualevik.sdk.ignoreNativeClients", "true");
					}
					
				    fidoSdk = FidoSdkFactory.getFidoSdk(context);

				    // The SDK always receives a callback. When none is supplied, a no-op one is
				    // used and failures go unreported.
				    if(callback == null) {
			    	    fidoSdk.initialise(config, new CaptureFactory(), new IUafInitialiseCallback() {
			    	    public void onUafInitialiseComplete() {
			    	      // UAF initialised
						}

						@Override
						public void onUafInitialiseFailed(int errorCode, String errorMessage) {
							
						}
			    	    });
				    } else {
					   fidoSdk.initialise(config, new CaptureFactory(), callback);
				    } 

				}
			}
		}
		
		if (authStateHandler == null) {
			synchronized (FidoSdkHolder.class) {
				// Created once from the first context seen; later calls keep the existing
				// instance.
				if (authStateHandler == null) {				
					authStateHandler = new HttpApiClient(context);
				}
			}
		}
		
		// Overwritten on every call. AppPreferences reads this context, so it stays null until
		// initialise or setContext has run.
		appContext = context;
	}

	/**
	 * Returns the initialised SDK singleton.
	 * @return The SDK singleton.
	 */
	public static IFidoSdk getFidoSdk() {
		return fidoSdk;
	}
	
	public static void initAuthStateHandler(Context context) {
		
		
		if (authStateHandler == null) {
			synchronized (FidoSdkHolder.class) {
				if (authStateHandler == null) {				
					authStateHandler = new HttpApiClient(context);
				}
			}
		}
		
	}
	/**
	 * Returns the auth state handler.
	 * @return The auth state handler instance.
	 */
	public static FidoService getAuthStateHandler() {
		return authStateHandler;
	}

	public static void setContext(Context context){

		appContext = context;
	}
	public static Context getContext(){

		return appContext;
	}

}
