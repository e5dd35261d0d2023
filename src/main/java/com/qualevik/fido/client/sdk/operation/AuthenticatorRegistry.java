/*
 * Process-wide single list of authenticator managers, filled by the discovery helpers. Every
 * method is synchronized on the one instance, so adds, lookups and clear do not interleave.
 * Lookups scan in insertion order and return the first manager that matches.
 */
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
        // contains compares with equals, so adding the same manager again keeps one entry at its
        // first position.
        if (!managers.contains(manager)) {
            managers.add(manager);
        }
    }

    public synchronized List<AuthenticatorRegistration> getManagers() {
        // Returns a copy, so callers can iterate it while another thread adds managers or clears
        // the list.
        return new ArrayList<>(managers);
    }

    /** The manager with this name, or the one holding this AAID. */
    public synchronized AuthenticatorRegistration getManager(String id) {
        for (AuthenticatorRegistration manager : managers) {
            // The id is tested both as a manager name and as an AAID. The first match in insertion
            // order wins, and a null id throws NullPointerException as soon as one manager is
            // present.
            if (id.equals(manager.getManagerName()) || manager.getAuthenticator(id) != null) {
                return manager;
            }
        }
        return null;
    }

    public synchronized void clear() {
        managers.clear();
    }
}
