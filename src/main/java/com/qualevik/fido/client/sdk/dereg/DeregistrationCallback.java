/*
 * Works as an extension callback that checks every stored authenticator record against the
 * AuthenticatorRegistry. It removes each record whose AAID the registry does not know. The removed
 * aaid/keyID pairs go back to the extension chain as a JSON list under KEY. When nothing was
 * removed the result is null, which RegistryBuilder skips.
 */
package com.qualevik.fido.client.sdk.dereg;

import android.os.Bundle;

import com.google.gson.Gson;
import com.qualevik.fido.client.sdk.authenticator.AuthenticatorRegistry;
import com.qualevik.fido.client.sdk.core.errors.SdkContext;
import com.qualevik.fido.client.sdk.extension.ExtensionCallback;
import com.qualevik.fido.client.sdk.extension.ResultCallback;
import com.qualevik.fido.client.sdk.model.DeregisterAuthenticator;
import com.qualevik.fido.client.sdk.operation.ProtocolOperation;
import com.qualevik.fido.client.sdk.storage.AuthenticatorRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * Registrations whose authenticator is no longer available on this device are dropped locally and
 * reported to the server (com.qualevik.sdk.response.deregistered, a JSON list of aaid/keyID) so it
 * can drop them too.
 */
public class DeregistrationCallback implements ExtensionCallback {
    static final String KEY = "com.qualevik.sdk.response.deregistered";

    @Override
    public void handleRequest(ProtocolOperation operation, ResultCallback resultCallback) {
        List<DeregisterAuthenticator> gone = new ArrayList<>();
        // Each record is removed as it is visited, so the local copy is gone before the server
        // learns of it.
        for (AuthenticatorRecord record : SdkContext.getInstance().getSettings().getAllRecords()) {
            if (AuthenticatorRegistry.getInstance().getEntryByAaid(record.getAaid()) == null) {
                SdkContext.getInstance().getSettings().removeRecord(record.getAaid(), record.getKeyId());
                DeregistrationRequestBuilder.addAuthenticator(gone, record.getAaid(), record.getKeyId());
            }
        }
        Bundle result = null;
        if (!gone.isEmpty()) {
            result = new Bundle();
            result.putString(KEY, new Gson().toJson(gone));
        }
        // onResult is called on every path and synchronously, so the extension chain always moves
        // on to its next callback.
        resultCallback.onResult(result);
    }
}
