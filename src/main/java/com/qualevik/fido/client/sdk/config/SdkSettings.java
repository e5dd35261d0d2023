package com.qualevik.fido.client.sdk.config;

import android.content.Context;

import com.qualevik.fido.client.sdk.storage.AuthenticatorRecordStore;

/**
 * The SDK's persistent settings: the registrations made through it.
 */
public class SdkSettings extends AuthenticatorRecordStore {
    public SdkSettings(Context context) {
        super(context, "com.qualevik.fido.registrations");
    }
}
