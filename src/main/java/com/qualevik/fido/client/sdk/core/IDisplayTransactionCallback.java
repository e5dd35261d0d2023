package com.qualevik.fido.client.sdk.core;

/** The app reports whether the user confirmed the transaction. */
public interface IDisplayTransactionCallback {
    void onDisplayTransactionComplete(com.qualevik.fido.client.sdk.model.Transaction transaction);

    void onDisplayTransactionFailed(String message);
}
