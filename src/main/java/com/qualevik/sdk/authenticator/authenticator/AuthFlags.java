/*
 * Process-wide holder of three independent boolean flags (active, enabled and ready), reached
 * through getInstance; each flag starts false until its setter is called, and setters only assign.
 */
package com.qualevik.sdk.authenticator.authenticator;

public class AuthFlags {

     private static final AuthFlags instance = new AuthFlags();

    private boolean enabled;
    private boolean ready;
    private boolean active;

    /**
     * Private, so the eagerly built instance returned by getInstance is the only one.
     */
    private AuthFlags() {

    }

    public static AuthFlags getInstance() {
        return instance;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return this.active;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isReady() {
        return ready;
    }
}
