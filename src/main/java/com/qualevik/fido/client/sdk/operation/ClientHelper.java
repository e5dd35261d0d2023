/*
 * Discovery step for external UAF client apps, run by ExternalAppDiscovery with status 1. For each
 * client it sends a DISCOVER intent. On an answer it parses the discovery JSON with Gson, creates
 * a UafClientManager, adds it to the manager registry, and registers each listed authenticator
 * through add.
 */
package com.qualevik.fido.client.sdk.operation;

import android.content.pm.ResolveInfo;

import com.google.gson.Gson;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.model.DiscoveryData;
import com.qualevik.fido.client.sdk.uaf.client.ClientOperation;
import com.qualevik.fido.client.sdk.uaf.client.ClientResponseParser;

/**
 * Asks each installed UAF client for its authenticators (DISCOVER) and registers a client manager
 * for it.
 */
public class ClientHelper extends ExternalAppDiscovery {

    public ClientHelper(ResolveInfo[] clients) {
        // 1 is the status that ExternalAppDiscovery passes to the error handler once the last
        // client has answered.
        super(clients, 1);
    }

    @Override
    protected void ask(ResolveInfo client) {
        activity.sendUafClientIntent(ClientOperation.Discover, ClientResponseParser.createIntent(ClientOperation.Discover, null), client);
    }

    @Override
    protected void register(String answer, ResolveInfo client, int index) {
        DiscoveryData data = new Gson().fromJson(answer, DiscoveryData.class);
        // The first listed version's string form is used, so a list starting with 1.1 gives the
        // 1.1 form. No list, or an empty one, gives "1.0".
        String version = data.getSupportedUAFVersions() != null && data.getSupportedUAFVersions().length > 0
                ? data.getSupportedUAFVersions()[0].toString() : "1.0";
        UafClientManager manager = new UafClientManager(client, version);
        // The manager is registered even when the client lists no authenticators.
        AuthenticatorRegistry.getInstance().addManager(manager);
        if (data.getAvailableAuthenticators() != null) {
            for (Authenticator authenticator : data.getAvailableAuthenticators()) {
                add(manager, authenticator);
            }
        }
    }
}
