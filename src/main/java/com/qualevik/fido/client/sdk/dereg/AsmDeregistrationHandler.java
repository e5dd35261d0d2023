/*
 * Sends the matching entries of a deregistration request to an external app and reports through a
 * DeregistrationCallback. deregister keeps only entries whose AAID the delivered manager knows. It
 * builds one Intent per entry for an ASM manager, or a single Intent for a UAF client, queues them
 * in pending and calls next(). next() registers this object with DeregistrationNotifier and
 * launches the queue head. The completion callback calls next() again, so intents run one after
 * another until the queue empties and onSuccess fires. A failure empties the queue and reports the
 * error, so later intents are never sent. deliverResult must have supplied the manager before
 * deregister runs.
 */
package com.qualevik.fido.client.sdk.dereg;

import android.content.Intent;

import com.google.gson.Gson;
import com.qualevik.fido.client.sdk.auth.DeliveryCallback;
import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.IUafDeregistrationCallback;
import com.qualevik.fido.client.sdk.core.errors.SdkContext;
import com.qualevik.fido.client.sdk.model.AsmAuthenticatorInfo;
import com.qualevik.fido.client.sdk.model.DeregisterAuthenticator;
import com.qualevik.fido.client.sdk.model.DeregisterIn;
import com.qualevik.fido.client.sdk.model.DeregistrationRequest;
import com.qualevik.fido.client.sdk.operation.AsmAuthenticatorManager;
import com.qualevik.fido.client.sdk.operation.AuthenticatorRegistration;
import com.qualevik.fido.client.sdk.operation.DeregistrationContext;
import com.qualevik.fido.client.sdk.operation.DeregistrationOperation;
import com.qualevik.fido.client.sdk.uaf.asm.AsmRequestFactory;
import com.qualevik.fido.client.sdk.uaf.asm.AsmVersionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Deregisters keys held by an external app: each key of an ASM's authenticators goes to the ASM
 * as a Deregister request, one after the other; a UAF client gets the request for its
 * authenticators as one message.
 */
public class AsmDeregistrationHandler implements DeregistrationOperation, DeliveryCallback, IUafDeregistrationCallback {
    private final Gson gson = new Gson();
    private AuthenticatorRegistration manager;
    private DeregistrationCallback callback;
    /**
     * The queue is shared by deregister, next and the failure callback, so it holds one
     * deregistration at a time.
     */
    private final List<Intent> pending = new ArrayList<>();

    @Override
    public void deliverResult(AuthenticatorRegistration authenticatorRegistration) {
        this.manager = authenticatorRegistration;
    }

    @Override
    public void deregister(DeregistrationContext context, DeregistrationCallback callback) {
        this.callback = callback;
        // Drops intents left by an earlier unfinished run so they are not sent under the new
        // callback.
        pending.clear();
        List<DeregisterAuthenticator> mine = new ArrayList<>();
        if (context.request.authenticators != null) {
            for (DeregisterAuthenticator entry : context.request.authenticators) {
                if (entry != null && entry.aaid != null && manager.getAuthenticator(entry.aaid) != null) {
                    mine.add(entry);
                }
            }
        }
        // ASM path: one Deregister request per entry, addressed to that AAID's authenticator index
        // with an ASM version chosen for it.
        if (manager instanceof AsmAuthenticatorManager) {
            for (DeregisterAuthenticator entry : mine) {
                AsmAuthenticatorInfo info = ((AsmAuthenticatorManager) manager).findAuthenticatorInfo(entry.aaid);
                DeregisterIn in = new DeregisterIn();
                in.appID = context.appId;
                // A null keyID goes to the ASM as it is.
                in.keyID = entry.keyID;
                Intent intent = new Intent(SdkContext.getInstance().getContext(), UafAsmDeregisterActivity.class);
                intent.putExtra(UafAsmDeregisterActivity.EXTRA_DEREGISTER_ASM_REQUEST, gson.toJson(
                        AsmRequestFactory.createDeregisterRequest(info.authenticatorIndex, AsmVersionUtils.selectAsmVersion(info), in).getRequest()));
                intent.putExtra(UafAsmDeregisterActivity.EXTRA_UAF_ASM_IDENTIFIER, manager.getManagerName());
                pending.add(intent);
            }
        } else if (!mine.isEmpty()) {
            DeregistrationRequest request = new DeregistrationRequest();
            request.header = context.request.header;
            request.authenticators = mine.toArray(new DeregisterAuthenticator[0]);
            Intent intent = new Intent(SdkContext.getInstance().getContext(), UafClientDeregisterActivity.class);
            intent.putExtra(UafClientDeregisterActivity.EXTRA_DEREGISTRATION_REQUEST, gson.toJson(new DeregistrationRequest[] { request }));
            intent.putExtra(UafClientDeregisterActivity.EXTRA_UAF_CLIENT_IDENTIFIERS, new String[] { manager.getManagerName() });
            pending.add(intent);
        }
        // With nothing queued this reports success at once.
        next();
    }

    private void next() {
        if (pending.isEmpty()) {
            callback.onSuccess();
            return;
        }
        // The handler is registered before each launch so the activity's result comes back here.
        DeregistrationNotifier.getInstance().setCallback(this);
        Intent intent = pending.remove(0);
        // NEW_TASK lets the activity start from a context that is not itself an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        SdkContext.getInstance().getContext().startActivity(intent);
    }

    @Override
    public void onUafDeregistrationComplete() {
        next();
    }

    @Override
    public void onUafDeregistrationFailed(int errorCode, String errorMessage) {
        // Remaining intents are dropped, so the error is the only result reported.
        pending.clear();
        callback.onError(new Error(errorCode, errorMessage));
    }

    @Override
    public void handleResponse(int requestCode, String data, ErrorCallback errorCallback) {
    }

    @Override
    public void cancelAuthenticationUI() {
    }
}
