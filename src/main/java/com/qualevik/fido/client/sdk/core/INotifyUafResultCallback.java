/*
 * Success carries no data; failure gives an int code and a message.
 */
package com.qualevik.fido.client.sdk.core;

/** Result of notifyUafResult(). */
public interface INotifyUafResultCallback {
    void onNotifyUafResultComplete();

    void onNotifyUafResultFailed(int errorCode, String errorMessage);
}
