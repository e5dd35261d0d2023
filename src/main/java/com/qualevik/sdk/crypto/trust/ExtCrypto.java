/*
 * Wraps the asynchronous install of the external Trust crypto service behind an eagerly created
 * singleton. initialize records that it started, takes the logging flag from options and hands
 * Trust.install a listener. On success the listener keeps the returned TrustCommandInterface and
 * sets ready. Success, a listener failure and a throw from install itself each reach the caller's
 * InitCallback, and null means success.
 */
package com.qualevik.sdk.crypto.trust;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.qualevik.sdk.crypto.CryptoManager.InitCallback;
import com.qualevik.sdk.crypto.exception.CryptoImplementationNotAvailableException;
import com.hypr.crypto.InstallListener;
import com.hypr.crypto.Trust;
import com.hypr.crypto.TrustCommandInterface;

public class ExtCrypto {

	public static String EXT_LOG_KEY = "extCryptoLog";
	
	public static String LOG_TAG = "DaonExtCrypto";

	private  boolean initStarted;
	private  boolean ready;
	private  boolean loggingEnabled;
	private  TrustCommandInterface trustCommand;
	
	private static ExtCrypto INSTANCE = new ExtCrypto();

	private ExtCrypto(){
		
	}
	
	public static ExtCrypto getInstance(){
		return INSTANCE;
	}
	
	private void log(String logStr) {
		
		if(loggingEnabled){
			Log.d(LOG_TAG, logStr);
		}
	}
	
	public void initialize(Context context,Bundle options,final InitCallback initCallback){
		
		final InitCallback callback = initCallback;
		
		// This is set before install and never reset, so isInitStarted is true even after a
		// failure.
		initStarted = true;
		
		// With null options the flag keeps its earlier value, which starts as false.
		if(options!=null){
			loggingEnabled = options.getBoolean(EXT_LOG_KEY,false);
		}
		
		log("Attempt to initialize external crypto library");
		
		try{
		
			Trust.install(context, new InstallListener() {
			
			 // This method will be invoked when the crypto service has been successfully installed on the device.
			 public void a(TrustCommandInterface trustCommandInterface) {
				 
				 log("Crypto initialize");
				 
				 // trustCommand stays null until this runs, so callers should check isReady before
				 // getTrustCommand.
				 trustCommand = trustCommandInterface;
				 ready = true;
				 callback.onResult(null);
			}
			
			// This method is invoked if the call to install failed for some reason.
			public void a(String message, Throwable cause) {
				 // A failure leaves ready false and trustCommand unset.
				 callback.onResult((new CryptoImplementationNotAvailableException("Failed to intialize external crypto framework: " + message,cause)));
			}
		});}
		catch(Throwable t){
			// Catching Throwable also covers errors such as NoClassDefFoundError when the Trust
			// classes are absent at runtime.
			callback.onResult((new CryptoImplementationNotAvailableException("Exception while intializing external crypto framework: " + t.getMessage(),t)));
		}
	}

	public TrustCommandInterface getTrustCommand() {
		return trustCommand;
	}

	public boolean isInitStarted() {
		return initStarted;
	}

	public boolean isReady() {
		return ready;
	}

	public boolean isLoggingEnabled() {
		return loggingEnabled;
	}
	
}
