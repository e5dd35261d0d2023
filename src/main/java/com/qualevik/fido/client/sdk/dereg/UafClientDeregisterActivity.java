/*
 * Sends one deregistration request to several UAF clients in turn. index selects the current
 * client and sendNext sends to it. onUafAppCommsComplete then moves on to the next client, or
 * finishes and reports. The first error stops the loop, so later clients are never contacted.
 * Completion is reported only after the last client succeeds.
 */
package com.qualevik.fido.client.sdk.dereg;

import android.os.Bundle;

import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.logging.SdkLogger;
import com.qualevik.fido.client.sdk.uaf.UafActivity;
import com.qualevik.fido.client.sdk.uaf.client.ClientOperation;
import com.qualevik.fido.client.sdk.uaf.client.ClientResponseParser;

/**
 * Relays a deregistration request to each of the given UAF clients in turn and reports the
 * outcome through DeregistrationNotifier.
 */
public class UafClientDeregisterActivity extends UafActivity {
    public static String EXTRA_DEREGISTRATION_REQUEST = "DeregistrationRequest";
    public static String EXTRA_UAF_CLIENT_IDENTIFIERS = "UafClientIdentifiers";

    private String request;
    private String[] clients;
    /**
     * Position in clients, reset to 0 in onCreate.
     */
    private int index;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        // Without extras both values stay null, so the first send throws and is reported as
        // UNEXPECTED_ERROR.
        request = bundle == null ? null : bundle.getString(EXTRA_DEREGISTRATION_REQUEST);
        clients = bundle == null ? null : bundle.getStringArray(EXTRA_UAF_CLIENT_IDENTIFIERS);
        index = 0;
        sendNext();
    }

    private void sendNext() {
        try {
            sendUafClientIntent(ClientOperation.Deregistration,
                    ClientResponseParser.createIntent(ClientOperation.Deregistration, request), clients[index]);
        } catch (UafProcessingException e) {
            finish();
            DeregistrationNotifier.getInstance().notifyFailure(e.getError());
        } catch (Throwable t) {
            SdkLogger.error("Failed to send UAF deregistration client intent");
            SdkLogger.error(SdkLogger.getStackTrace(t));
            finish();
            DeregistrationNotifier.getInstance().notifyFailure(Error.UNEXPECTED_ERROR);
        }
    }

    @Override
    protected void onUafAppCommsComplete(int requestCode, String message, Error error) {
        if (error.getCode() != Error.NO_ERROR.getCode()) {
            finish();
            DeregistrationNotifier.getInstance().notifyFailure(error);
        } else if (++index < clients.length) {
            sendNext();
        } else {
            finish();
            DeregistrationNotifier.getInstance().notifyComplete();
        }
    }
}
