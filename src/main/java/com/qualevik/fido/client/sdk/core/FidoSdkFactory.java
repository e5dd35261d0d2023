package com.qualevik.fido.client.sdk.core;

import android.content.Context;

import com.qualevik.fido.client.sdk.core.errors.FidoSdkImpl;
import com.qualevik.fido.client.sdk.core.errors.SdkContext;

/**
 * Entry point of the SDK for the app: one SDK per process, bound to the application context.
 */
public class FidoSdkFactory {
    private static IFidoSdk instance;

    private FidoSdkFactory() {
    }

    public static synchronized IFidoSdk getFidoSdk(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null) {
            instance = new FidoSdkImpl(app);
        } else {
            SdkContext.getInstance().setContext(app);
        }
        return instance;
    }
}
