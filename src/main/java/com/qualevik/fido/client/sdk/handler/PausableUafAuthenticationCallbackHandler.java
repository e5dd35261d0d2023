/*
 * Moves each authentication callback onto this handler's message queue and replays it later to
 * whichever IUafAuthenticationCallback is registered. Every interface method packs its arguments
 * into a Message with its own "what" code and returns at once. internalHandleMessage, the
 * PausableHandler hook, unpacks that Message and calls the same method on the registered callback.
 * Calls that carry two arguments go through small holder objects, because Message.obj holds only
 * one. Messages handled while no callback is registered are dropped, so register must be called
 * before delivery starts.
 */
package com.qualevik.fido.client.sdk.handler;

import android.os.Message;

import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.IChooseAccountCallback;
import com.qualevik.fido.client.sdk.core.IChooseAuthenticatorCallback;
import com.qualevik.fido.client.sdk.core.IDisplayTransactionCallback;
import com.qualevik.fido.client.sdk.core.IUafAuthenticationCallback;
import com.qualevik.fido.client.sdk.model.AccountInfo;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.model.Transaction;
import com.qualevik.fido.client.sdk.ui.PagedUIAuthenticators;

public class PausableUafAuthenticationCallbackHandler extends PausableHandler implements IUafAuthenticationCallback {

    /**
     * Message "what" codes. Each sender method and its case in internalHandleMessage must use the
     * same code, and the codes only need to be distinct within this handler.
     */
    private final static int ON_AUTHENTICATION_COMPLETE = 0;
    private final static int ON_AUTHENTICATION_FAILED = 1;
    private final static int CHOOSE_AUTHENTICATOR = 2;
    private final static int PAGED_AUTHENTICATORS_READY = 3;
    private final static int CHOOSE_ACCOUNT = 4;
    private final static int DISPLAY_TRANSACTION = 5;

    /**
     * Receiver for the delivered messages. It stays null until register is called, and a later
     * register call replaces it.
     */
    private IUafAuthenticationCallback callback = null;

    /**
     * Takes effect for messages handled from now on. Messages that were handled while the field
     * was null have already been discarded and are not replayed.
     */
    public void register(IUafAuthenticationCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void internalHandleMessage(Message message) {

        // Only handle messages if callback is not null (ie. is set)
        if (callback == null) {
            return;
        }

        // Each case casts message.obj back to the type its sender method stored. A code paired
        // with the wrong payload throws ClassCastException here. An unknown code matches no case
        // and is ignored.
        switch (message.what) {
            case ON_AUTHENTICATION_COMPLETE:
                callback.onUafAuthenticationComplete((String) message.obj);
                break;
            case ON_AUTHENTICATION_FAILED:
                callback.onUafAuthenticationFailed((Error) message.obj);
                break;
            case CHOOSE_AUTHENTICATOR:
                // Unpacks the holder built by chooseAuthenticator, so the caller's reply callback
                // reaches the registered receiver unchanged.
                ChooseAuthenticatorMessage chooseAuthenticatorMessage = (ChooseAuthenticatorMessage) message.obj;
                callback.chooseAuthenticator(chooseAuthenticatorMessage.authenticators, chooseAuthenticatorMessage.callback);
                break;
            case PAGED_AUTHENTICATORS_READY:
                callback.onPagedUIAuthenticatorsReady((PagedUIAuthenticators) message.obj);
                break;
            case CHOOSE_ACCOUNT:
                ChooseAccountMessage chooseAccountMessage = (ChooseAccountMessage) message.obj;
                callback.chooseAccount(chooseAccountMessage.accounts, chooseAccountMessage.callback);
                break;
            case DISPLAY_TRANSACTION:
                DisplayTransactionMessage displayTransactionMessage = (DisplayTransactionMessage) message.obj;
                callback.displayTransaction(displayTransactionMessage.transaction, displayTransactionMessage.callback);
                break;
         }
    }

    @Override
    public void chooseAuthenticator(final Authenticator[][] authenticators, final IChooseAuthenticatorCallback callback) {
        // obtainMessage binds the message to this handler, so sendToTarget queues it here. The
        // method returns before the receiver sees anything.
        obtainMessage(CHOOSE_AUTHENTICATOR, new ChooseAuthenticatorMessage(authenticators, callback)).sendToTarget();
    }

    @Override
    public void onPagedUIAuthenticatorsReady(PagedUIAuthenticators authenticators) {
        obtainMessage(PAGED_AUTHENTICATORS_READY, authenticators).sendToTarget();
    }

    @Override
    public void onUafAuthenticationComplete(String response) {
        obtainMessage(ON_AUTHENTICATION_COMPLETE, response).sendToTarget();
    }

    @Override
    public void onUafAuthenticationFailed(Error error) {
        obtainMessage(ON_AUTHENTICATION_FAILED, error).sendToTarget();
    }

    @Override
    public void chooseAccount(AccountInfo[] accounts, IChooseAccountCallback callback) {
        obtainMessage(CHOOSE_ACCOUNT, new ChooseAccountMessage(accounts, callback)).sendToTarget();
    }

    @Override
    public void displayTransaction(Transaction transaction, IDisplayTransactionCallback callback) {
        obtainMessage(DISPLAY_TRANSACTION, new DisplayTransactionMessage(transaction, callback)).sendToTarget();
    }

    /**
     * Holder for displayTransaction's two arguments, because a Message carries a single obj. The
     * Chooseā€‘Authenticator and Chooseā€‘Account holders below exist for the same reason.
     */
    private class DisplayTransactionMessage {

        public Transaction transaction;
        public IDisplayTransactionCallback callback;

        DisplayTransactionMessage(Transaction transaction, IDisplayTransactionCallback callback) {
            this.transaction = transaction;
            this.callback = callback;
        }

    }

    private class ChooseAuthenticatorMessage {

        public Authenticator[][] authenticators;
        public IChooseAuthenticatorCallback callback;

        ChooseAuthenticatorMessage(Authenticator[][] authenticators, IChooseAuthenticatorCallback callback) {
            this.authenticators = authenticators;
            this.callback = callback;
        }

    }

    private class ChooseAccountMessage {

        public AccountInfo[] accounts;
        public IChooseAccountCallback callback;

        ChooseAccountMessage(AccountInfo[] accounts, IChooseAccountCallback callback) {
            this.accounts = accounts;
            this.callback = callback;
        }

    }

}
