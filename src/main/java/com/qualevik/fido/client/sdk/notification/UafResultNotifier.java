package com.qualevik.fido.client.sdk.notification;

import com.qualevik.fido.client.sdk.core.INotifyUafResultCallback;
import com.qualevik.fido.client.sdk.core.NotifyResultCallback;

/**
 * Takes the server's verdict on a UAF response the SDK produced.
 */
public interface UafResultNotifier {
    void notifyUafResult(String uafMessage, short statusCode, INotifyUafResultCallback callback);

    void notifyUafResult(String uafMessage, short statusCode, NotifyResultCallback callback);
}
