package com.qualevik.fido.client.sdk.core;

/** Result of notifyUafResult(), reported with an Error. */
public interface NotifyResultCallback {
    void onNotifyResultComplete();

    void onNotifyResultFailed(Error error);
}
