/*
 * An activity that relays one registration request to an external UAF ASM. onCreate reads the JSON
 * request and the ASM identifier from the intent extras, turns the request into an ASM intent and
 * sends it. The result arrives in onUafAppCommsComplete, which finishes the activity and forwards
 * the message or the error to the RegistrationCallbackHolder singleton. If anything fails before
 * the intent is sent, the activity finishes and reports the error to the same holder.
 */
package com.qualevik.fido.client.sdk.reg;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.annotation.Nullable;

import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.logging.SdkLogger;
import com.qualevik.fido.client.sdk.model.AsmRequest;
import com.qualevik.fido.client.sdk.model.RegisterAsmRequest;
import com.qualevik.fido.client.sdk.uaf.UafActivity;
import com.qualevik.fido.client.sdk.uaf.asm.AsmOperation;
import com.qualevik.resources.R;
import com.google.gson.Gson;

public class UafAsmRegisterActivity extends UafActivity {

	/**
	 * The key AsmRegistrationHandler uses for the JSON-serialised RegisterAsmRequest.
	 */
	public static String EXTRA_REGISTER_ASM_REQUEST = "RegisterAsmRequest";
	/**
	 * The key for the ASM name, which picks the ASM that receives the intent.
	 */
	public static String EXTRA_UAF_ASM_IDENTIFIER = "UafAsmIdentifier";
	
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_uaf_asm_register);
        
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        try {
	        // getExtras returns null when the intent has no extras; the exception that follows is
	        // caught below and reported as UNEXPECTED_ERROR.
	        Bundle bundle = getIntent().getExtras();
	        String requestStr = bundle.getString(EXTRA_REGISTER_ASM_REQUEST);
	        String asmIdentifier = bundle.getString(EXTRA_UAF_ASM_IDENTIFIER);

	        // Parses the JSON string back into the RegisterAsmRequest that AsmRegistrationHandler
	        // serialised.
	        RegisterAsmRequest request = new Gson().fromJson(requestStr, RegisterAsmRequest.class);
	        
	        Intent intent = new AsmOperation(request).toIntent();
	        
	    	sendUafAsmIntent(AsmRequest.Type.Register, intent, asmIdentifier);
	
        } catch (UafProcessingException e) {
			SdkLogger.error("Failed to send UAF registration ASM intent");

        	// The activity finishes before the holder is told, whether the error came from UAF
        	// processing or from anything else.
        	finish();
            RegistrationCallbackHolder.getInstance().onError(e.getError());
            
        } catch (Throwable t) {
			SdkLogger.error("Failed to send UAF registration ASM intent");
			SdkLogger.error(SdkLogger.getStackTrace(t));
			
        	finish();
            RegistrationCallbackHolder.getInstance().onError(Error.UNEXPECTED_ERROR);
        }
    }

    @Override
    protected void onUafAppCommsComplete(int errorCode, String message, Error error) {
    	
   		finish();
    	
   		// Success depends only on the error code; the errorCode argument is not consulted.
   		if (error.getCode() == Error.NO_ERROR.getCode()) {
	   		RegistrationCallbackHolder.getInstance().onSuccess(message);
    	} else {
            RegistrationCallbackHolder.getInstance().onError(error);
    	}

    }

}
