package com.qualevik.fido.client.sdk.core;

import android.content.Context;

import com.qualevik.fido.client.sdk.core.errors.FidoSdkImpl;

/**
 * Entry point of the SDK for the app: one SDK per process, bound to the application context.
 */
public class FidoSdkFactory {
    private static IFidoSdk instance;

    private FidoSdkFactory() {
    }

    public static synchronized IFidoSdk getFidoSdk(Context context) {
        if (instance == null) {
            instance = new FidoSdkImpl(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }
}
