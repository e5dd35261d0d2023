/*
 * Carries a key-alias array and a Bundle as one Message object; sendKeysMessage builds it, and
 * ResultHandler passes only getKeys() on to onKeys.
 */
package com.qualevik.sdk.authenticator.authenticator;

import android.os.Bundle;

public class KeysPayload {

    private String[] keys;
    private Bundle extras;

    public KeysPayload(String[] keys, Bundle extras) {
        this.keys = keys;
        this.extras = extras;
    }

    public String[] getKeys() {
        return this.keys;
    }

    public Bundle getExtras() {
        return this.extras;
    }
}
