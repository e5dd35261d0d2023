package com.qualevik.fido.client.sdk.operation;

import android.content.pm.ResolveInfo;

import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.uaf.UafActivity;

/**
 * Asks each installed external app (ASM or UAF client) in turn for its authenticators, registers
 * what it answers, and reports to the error handler once the last one has answered.
 */
abstract class ExternalAppDiscovery implements UafResponseHandler {
    private final ResolveInfo[] apps;
    private final int status;
    private int index;
    protected UafActivity activity;
    private ErrorHandler errorHandler;

    ExternalAppDiscovery(ResolveInfo[] apps, int status) {
        this.apps = apps;
        this.status = status;
    }

    /** Sends the question to one app. */
    protected abstract void ask(ResolveInfo app);

    /** Registers the manager and authenticators described by one app's answer. */
    protected abstract void register(String answer, ResolveInfo app, int index);

    protected void finished() {
    }

    @Override
    public void process(UafActivity activity, ErrorHandler errorHandler) {
        this.activity = activity;
        this.errorHandler = errorHandler;
        this.index = 0;
        ask(apps[index]);
    }

    @Override
    public void reportError(String reason, Error error) {
        try {
            if (error != null && error.getCode() == Error.NO_ERROR.getCode() && reason != null) {
                try {
                    register(reason, apps[index], index);
                } catch (RuntimeException ignored) {
                    // A malformed answer from one app does not stop the remaining apps being asked.
                }
            }
            index++;
            if (index < apps.length) {
                ask(apps[index]);
            } else {
                finished();
                errorHandler.onError(status, error == null || error.getCode() == 0 ? null : error.getMessage(), null);
            }
        } catch (RuntimeException e) {
            errorHandler.onError(status, e.getMessage(), e);
        }
    }

    @Override
    public int getStatus() {
        return status;
    }

    /** Adds the manager and each of its authenticators to the registries. */
    static void add(AuthenticatorRegistration manager, com.qualevik.fido.client.sdk.model.Authenticator authenticator) {
        RegisteredAuthenticator<BaseAuthenticator> entry = new RegisteredAuthenticator<>(manager, new BaseAuthenticator(authenticator));
        manager.registerAuthenticator(entry);
        com.qualevik.fido.client.sdk.authenticator.AuthenticatorRegistry.getInstance().register(entry);
    }
}
