package com.qualevik.fido.client.sdk.operation;

import android.content.pm.ResolveInfo;

import com.google.gson.Gson;
import com.qualevik.fido.client.sdk.authenticator.AuthenticatorRegistry;
import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.model.DiscoveryData;
import com.qualevik.fido.client.sdk.uaf.UafActivity;
import com.qualevik.fido.client.sdk.uaf.client.ClientOperation;
import com.qualevik.fido.client.sdk.uaf.client.ClientResponseParser;

/**
 * Asks each installed UAF client for its authenticators (DISCOVER) and registers a client manager
 * for it.
 */
public class ClientHelper implements UafResponseHandler {
    static final int STATUS = 1;

    private final ResolveInfo[] clients;
    private int index;
    private UafActivity activity;
    private ErrorHandler errorHandler;

    public ClientHelper(ResolveInfo[] clients) {
        this.clients = clients;
    }

    @Override
    public void process(UafActivity activity, ErrorHandler errorHandler) {
        this.activity = activity;
        this.errorHandler = errorHandler;
        this.index = 0;
        discover();
    }

    private void discover() {
        activity.sendUafClientIntent(ClientOperation.Discover, ClientResponseParser.createIntent(ClientOperation.Discover, null), clients[index]);
    }

    @Override
    public void reportError(String reason, Error error) {
        try {
            if (error != null && error.getCode() == Error.NO_ERROR.getCode() && reason != null) {
                DiscoveryData data = new Gson().fromJson(reason, DiscoveryData.class);
                String version = data.getSupportedUAFVersions() != null && data.getSupportedUAFVersions().length > 0
                        ? data.getSupportedUAFVersions()[0].toString() : "1.0";
                UafClientManager manager = new UafClientManager(clients[index], version);
                com.qualevik.fido.client.sdk.operation.AuthenticatorRegistry.getInstance().addManager(manager);
                if (data.getAvailableAuthenticators() != null) {
                    for (Authenticator authenticator : data.getAvailableAuthenticators()) {
                        RegisteredAuthenticator<BaseAuthenticator> entry =
                                new RegisteredAuthenticator<>(manager, new BaseAuthenticator(authenticator));
                        manager.registerAuthenticator(entry);
                        AuthenticatorRegistry.getInstance().register(entry);
                    }
                }
            }
            index++;
            if (index < clients.length) {
                discover();
            } else {
                errorHandler.onError(STATUS, error == null || error.getCode() == 0 ? null : error.getMessage(), null);
            }
        } catch (RuntimeException e) {
            errorHandler.onError(STATUS, e.getMessage(), e);
        }
    }

    @Override
    public int getStatus() {
        return STATUS;
    }
}
