/*
 * Acts as one step of the ASM deregistration queue. onCreate reads the JSON Deregister request and
 * the ASM identifier from the intent, turns them into an ASM intent and sends it.
 * onUafAppCommsComplete receives the ASM's answer. Every path finishes the activity and then
 * reports once to DeregistrationNotifier, which passes the outcome to the handler that launched
 * it.
 */
package com.qualevik.fido.client.sdk.dereg;

import android.os.Bundle;

import com.google.gson.Gson;
import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.logging.SdkLogger;
import com.qualevik.fido.client.sdk.model.AsmRequest;
import com.qualevik.fido.client.sdk.model.DeregisterAsmRequest;
import com.qualevik.fido.client.sdk.uaf.UafActivity;
import com.qualevik.fido.client.sdk.uaf.asm.AsmOperation;

/**
 * Relays a Deregister request to an ASM and reports its answer through DeregistrationNotifier.
 */
public class UafAsmDeregisterActivity extends UafActivity {
    public static String EXTRA_DEREGISTER_ASM_REQUEST = "DeregisterAsmRequest";
    public static String EXTRA_UAF_ASM_IDENTIFIER = "UafAsmIdentifier";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Bundle bundle = getIntent().getExtras();
            // Absent extras or unreadable JSON throw here and fall into the catch-all as
            // UNEXPECTED_ERROR.
            DeregisterAsmRequest request = new Gson().fromJson(bundle.getString(EXTRA_DEREGISTER_ASM_REQUEST), DeregisterAsmRequest.class);
            sendUafAsmIntent(AsmRequest.Type.Deregister, new AsmOperation(request).toIntent(), bundle.getString(EXTRA_UAF_ASM_IDENTIFIER));
        } catch (UafProcessingException e) {
            // The activity finishes before the failure is reported, the same order used on every
            // path.
            finish();
            DeregistrationNotifier.getInstance().notifyFailure(e.getError());
        } catch (Throwable t) {
            SdkLogger.error("Failed to send UAF deregistration ASM intent");
            SdkLogger.error(SdkLogger.getStackTrace(t));
            finish();
            DeregistrationNotifier.getInstance().notifyFailure(Error.UNEXPECTED_ERROR);
        }
    }

    @Override
    protected void onUafAppCommsComplete(int requestCode, String message, Error error) {
        finish();
        // Success is judged by error code alone, and any code other than NO_ERROR is forwarded as
        // the failure.
        if (error.getCode() == Error.NO_ERROR.getCode()) {
            DeregistrationNotifier.getInstance().notifyComplete();
        } else {
            DeregistrationNotifier.getInstance().notifyFailure(error);
        }
    }
}
