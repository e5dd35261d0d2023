package com.qualevik.fido.client.sdk.ui;

import android.app.Activity;
import android.content.Intent;

import com.qualevik.fido.client.sdk.core.errors.SdkContext;

/**
 * A screen the SDK shows on the app's behalf: launched from the app's activity with a request
 * code, its result handed back through processActivityResult.
 */
public abstract class AbstractFidoSdkUI {
    private final Activity activity;
    private final int requestCode;

    protected AbstractFidoSdkUI(Activity parentActivity, int requestCode) {
        this.activity = parentActivity;
        this.requestCode = requestCode;
    }

    protected Activity getActivity() {
        return activity;
    }

    protected int getRequestCode() {
        return requestCode;
    }

    protected boolean isInitialised() {
        return SdkContext.getInstance().isInitialised();
    }

    public abstract void processActivityResult(int requestCode, int resultCode, Intent data);
}
