/*
 * An activity that relays one registration request to an external UAF client app. onCreate takes
 * the raw request string and the client identifier from the intent extras, builds a registration
 * intent through ClientResponseParser and sends it to that client. The reply comes back in
 * onUafAppCommsComplete, which finishes the activity and passes the message or the error to
 * RegistrationCallbackHolder. Any failure while building or sending the intent also finishes the
 * activity and is reported to the holder.
 */
package com.qualevik.fido.client.sdk.reg;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.logging.SdkLogger;
import com.qualevik.fido.client.sdk.uaf.UafActivity;
import com.qualevik.fido.client.sdk.uaf.client.ClientOperation;
import com.qualevik.fido.client.sdk.uaf.client.ClientResponseParser;
import com.qualevik.resources.R;

public class UafClientRegisterActivity extends UafActivity {

	/**
	 * The key for the registration request string, which is passed through without being parsed
	 * here.
	 */
	public static String EXTRA_REGISTRATION_REQUEST = "RegistrationRequest";
	/**
	 * The key for the identifier that selects which UAF client app receives the intent.
	 */
	public static String EXTRA_UAF_CLIENT_IDENTIFIER = "UafClientIdentifier";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_uaf_client_register);
        
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        try {
        	// With no extras, getExtras returns null, and the exception that follows ends up as
        	// UNEXPECTED_ERROR.
        	Bundle bundle = getIntent().getExtras();
	        String request = bundle.getString(EXTRA_REGISTRATION_REQUEST);
	        String clientIdentifier = bundle.getString(EXTRA_UAF_CLIENT_IDENTIFIER);
	        
	        // The request string goes straight into the client intent for the Registration
	        // operation.
	        Intent intent = ClientResponseParser.createIntent(ClientOperation.Registration, request);
	        
	    	sendUafClientIntent(ClientOperation.Registration, intent, clientIdentifier);
	
        } catch (UafProcessingException e) {
			SdkLogger.error("Failed to send UAF registration client intent");

        	// The activity ends first, so it is already finishing when the holder hears of the
        	// error.
        	finish();
            RegistrationCallbackHolder.getInstance().onError(e.getError());

        } catch (Throwable t) {
			SdkLogger.error("Failed to send UAF registration client intent");
			SdkLogger.error(SdkLogger.getStackTrace(t));
			
        	finish();
            RegistrationCallbackHolder.getInstance().onError(Error.UNEXPECTED_ERROR);
        }
    }

    @Override
    protected void onUafAppCommsComplete(int errorCode, String message, Error error) {
    	
   		finish();
    	
   		// Success is judged only by the error's code compared with NO_ERROR; errorCode is not
   		// checked.
   		if (error.getCode() == Error.NO_ERROR.getCode()) {
	   		RegistrationCallbackHolder.getInstance().onSuccess(message);
    	} else {
            RegistrationCallbackHolder.getInstance().onError(error);
    	}

    }

}
