package com.qualevik.fido.client.sdk.operation;

import java.util.ArrayList;
import java.util.List;

/**
 * The authenticator managers in use, and which manager holds each AAID.
 */
public class AuthenticatorRegistry {
    private static final AuthenticatorRegistry instance = new AuthenticatorRegistry();
    private final List<AuthenticatorRegistration> managers = new ArrayList<>();

    public static AuthenticatorRegistry getInstance() {
        return instance;
    }

    public synchronized void addManager(AuthenticatorRegistration manager) {
        if (!managers.contains(manager)) {
            managers.add(manager);
        }
    }

    public synchronized List<AuthenticatorRegistration> getManagers() {
        return new ArrayList<>(managers);
    }

    public synchronized AuthenticatorRegistration getManager(String aaid) {
        for (AuthenticatorRegistration manager : managers) {
            if (manager.getAuthenticator(aaid) != null) {
                return manager;
            }
        }
        return null;
    }

    public synchronized void clear() {
        managers.clear();
    }
}
