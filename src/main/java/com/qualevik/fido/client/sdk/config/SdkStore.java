/*
 * Opens the generic AuthenticatorStore under one fixed name; the store class does all the reading
 * and writing.
 */
package com.qualevik.fido.client.sdk.config;

import android.content.Context;

import com.qualevik.fido.client.sdk.storage.AuthenticatorStore;

/**
 * The SDK's per-authenticator store (counters).
 */
public class SdkStore extends AuthenticatorStore {
    public SdkStore(Context context) {
        super(context, "com.qualevik.fido.authenticators");
    }
}
