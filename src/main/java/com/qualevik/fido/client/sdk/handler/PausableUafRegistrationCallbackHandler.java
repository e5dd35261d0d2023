/*
 * Replays registration callbacks on this handler's message queue, in the same way as the
 * authentication handler. Each IUafRegistrationCallback method queues a Message tagged with its
 * own code. internalHandleMessage then forwards the payload to the callback set through register.
 * Messages handled while no callback is set are dropped.
 */
package com.qualevik.fido.client.sdk.handler;

import android.os.Message;

import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.IChooseAuthenticatorCallback;
import com.qualevik.fido.client.sdk.core.IUafRegistrationCallback;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.ui.PagedUIAuthenticators;

public class PausableUafRegistrationCallbackHandler extends PausableHandler implements IUafRegistrationCallback {

    /**
     * These codes reuse the values of the authentication handler. That is harmless, because each
     * handler only reads the messages it obtained for itself.
     */
    private final static int ON_REGISTRATION_COMPLETE = 0;
    private final static int ON_REGISTRATION_FAILED = 1;
    private final static int CHOOSE_AUTHENTICATOR = 2;
    private final static int PAGED_AUTHENTICATORS_READY = 3;

    /**
     * Receiver for replayed calls. It stays null until register is called.
     */
    private IUafRegistrationCallback callback = null;

    public void register(IUafRegistrationCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void internalHandleMessage(Message message) {

        // Only handle messages if callback is not null (ie. is set)
        if (callback == null) {
            return;
        }

        // Casts message.obj to the type queued by the matching sender. A mismatch throws
        // ClassCastException, and unknown codes are ignored.
        switch (message.what) {
            case ON_REGISTRATION_COMPLETE:
                callback.onUafRegistrationComplete((String) message.obj);
                break;
            case ON_REGISTRATION_FAILED:
                callback.onUafRegistrationFailed((Error) message.obj);
                break;
            case CHOOSE_AUTHENTICATOR:
                ChooseAuthenticatorMessage chooseAuthenticatorMessage = (ChooseAuthenticatorMessage) message.obj;
                callback.chooseAuthenticator(chooseAuthenticatorMessage.authenticators, chooseAuthenticatorMessage.callback);
                break;
            case PAGED_AUTHENTICATORS_READY:
                callback.onPagedUIAuthenticatorsReady((PagedUIAuthenticators) message.obj);
                break;
        }
    }

    @Override
    public void chooseAuthenticator(final Authenticator[][] authenticators, final IChooseAuthenticatorCallback callback) {
        // The authenticator matrix and the reply callback travel together in one holder, because
        // Message.obj holds a single object.
        obtainMessage(CHOOSE_AUTHENTICATOR, new ChooseAuthenticatorMessage(authenticators, callback)).sendToTarget();
    }

    @Override
    public void onPagedUIAuthenticatorsReady(PagedUIAuthenticators authenticators) {
        obtainMessage(PAGED_AUTHENTICATORS_READY, authenticators).sendToTarget();
    }

    @Override
    public void onUafRegistrationComplete(String response) {
        obtainMessage(ON_REGISTRATION_COMPLETE, response).sendToTarget();
    }

    @Override
    public void onUafRegistrationFailed(Error error) {
        obtainMessage(ON_REGISTRATION_FAILED, error).sendToTarget();
    }

    /**
     * Pairs chooseAuthenticator's arguments so that both fit into the single Message.obj slot.
     */
    private class ChooseAuthenticatorMessage {

        public Authenticator[][] authenticators;
        public IChooseAuthenticatorCallback callback;

        ChooseAuthenticatorMessage(Authenticator[][] authenticators, IChooseAuthenticatorCallback callback) {
            this.authenticators = authenticators;
            this.callback = callback;
        }

    }

}
