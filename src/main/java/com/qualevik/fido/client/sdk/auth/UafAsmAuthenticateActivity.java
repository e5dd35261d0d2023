/*
 * Works as a short relay. onCreate rebuilds the ASM request from the JSON extra and sends it to
 * the ASM named by the identifier extra. onUafAppCommsComplete then finishes the activity and
 * passes the ASM's message and error to AsmAuthenticationClient.pending. Each failure in onCreate
 * also finishes the activity and reports to the same pending instance with a null message, so the
 * waiting authentication hears of the failure.
 */
package com.qualevik.fido.client.sdk.auth;

import android.os.Bundle;

import com.google.gson.Gson;
import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.logging.SdkLogger;
import com.qualevik.fido.client.sdk.model.AsmRequest;
import com.qualevik.fido.client.sdk.model.AuthenticateAsmRequest;
import com.qualevik.fido.client.sdk.uaf.UafActivity;
import com.qualevik.fido.client.sdk.uaf.asm.AsmOperation;

/**
 * Relays an Authenticate request to an ASM and hands its answer to the waiting authentication.
 */
public class UafAsmAuthenticateActivity extends UafActivity {
    /**
     * Extra keys shared with AsmAuthenticationClient, which sets both before starting this
     * activity.
     */
    public static String EXTRA_AUTHENTICATE_ASM_REQUEST = "AuthenticateAsmRequest";
    public static String EXTRA_UAF_ASM_IDENTIFIER = "UafAsmIdentifier";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Bundle bundle = getIntent().getExtras();
            AuthenticateAsmRequest request = new Gson().fromJson(bundle.getString(EXTRA_AUTHENTICATE_ASM_REQUEST), AuthenticateAsmRequest.class);
            sendUafAsmIntent(AsmRequest.Type.Authenticate, new AsmOperation(request).toIntent(), bundle.getString(EXTRA_UAF_ASM_IDENTIFIER));
        } catch (UafProcessingException e) {
            finish();
            AsmAuthenticationClient.pending.onAsmAnswer(null, e.getError());
        } catch (Throwable t) {
            SdkLogger.error("Failed to send UAF authentication ASM intent");
            SdkLogger.error(SdkLogger.getStackTrace(t));
            finish();
            AsmAuthenticationClient.pending.onAsmAnswer(null, Error.UNEXPECTED_ERROR);
        }
    }

    @Override
    protected void onUafAppCommsComplete(int requestCode, String message, Error error) {
        finish();
        // The message may be null when the ASM exchange failed. onAsmAnswer checks the error code
        // before reading it.
        AsmAuthenticationClient.pending.onAsmAnswer(message, error);
    }
}
