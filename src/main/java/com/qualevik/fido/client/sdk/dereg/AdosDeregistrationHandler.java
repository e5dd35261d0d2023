/*
 * Deletes on-device keys named by a deregistration request, using the authenticator manager handed
 * in through deliverResult. Entries that are null, that lack an AAID, or whose AAID the manager
 * does not know are skipped. An entry with a key id deletes that key. One with a null or empty key
 * id deletes every stored record of that AAID for the app. Any exception stops the loop and is
 * reported as UNEXPECTED_ERROR. If deliverResult has not run, the first usable entry throws and
 * ends that way. Otherwise success is reported after the loop, even when nothing matched.
 */
package com.qualevik.fido.client.sdk.dereg;

import com.qualevik.fido.client.sdk.auth.DeliveryCallback;
import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.logging.SdkLogger;
import com.qualevik.fido.client.sdk.model.DeregisterAuthenticator;
import com.qualevik.fido.client.sdk.operation.AuthenticatorRegistration;
import com.qualevik.fido.client.sdk.operation.DeregistrationContext;
import com.qualevik.fido.client.sdk.operation.DeregistrationOperation;

/**
 * Deregisters keys held on this device (embedded and ADoS authenticators): each key of the request
 * that the manager's authenticators hold is deleted with its record. An entry without a key id
 * deletes every key of that AAID for the app.
 */
public class AdosDeregistrationHandler implements DeregistrationOperation, DeliveryCallback {
    private AuthenticatorRegistration manager;

    @Override
    public void deliverResult(AuthenticatorRegistration authenticatorRegistration) {
        this.manager = authenticatorRegistration;
    }

    @Override
    public void deregister(DeregistrationContext context, DeregistrationCallback callback) {
        try {
            // A request without an authenticators array succeeds with nothing deleted.
            if (context.request.authenticators != null) {
                for (DeregisterAuthenticator entry : context.request.authenticators) {
                    if (entry == null || entry.aaid == null || manager.getAuthenticator(entry.aaid) == null) {
                        continue;
                    }
                    if (entry.keyID == null || entry.keyID.isEmpty()) {
                        for (com.qualevik.fido.client.sdk.storage.AuthenticatorRecord record
                                : com.qualevik.fido.client.sdk.core.errors.SdkContext.getInstance().getSettings().getRecords(entry.aaid, context.appId)) {
                            // COULD_DELETE allows each deletion to also remove the authenticator's
                            // enrolment data.
                            KeyDeleter.deleteKey(entry.aaid, record.getKeyId(), context.appId, KeyDeletionPolicy.COULD_DELETE);
                        }
                    } else {
                        KeyDeleter.deleteKey(entry.aaid, entry.keyID, context.appId, KeyDeletionPolicy.COULD_DELETE);
                    }
                }
            }
            callback.onSuccess();
        } catch (Exception e) {
            SdkLogger.error("Deregistration of local keys failed.");
            SdkLogger.error(SdkLogger.getStackTrace(e));
            callback.onError(Error.UNEXPECTED_ERROR);
        }
    }

    /**
     * Nothing here waits on another app, since deletion finishes inside deregister.
     */
    @Override
    public void handleResponse(int requestCode, String data, ErrorCallback callback) {
    }

    @Override
    public void cancelAuthenticationUI() {
    }
}
