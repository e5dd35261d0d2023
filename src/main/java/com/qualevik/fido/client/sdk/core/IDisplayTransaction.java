package com.qualevik.fido.client.sdk.core;

/** The app shows a transaction to the user. */
public interface IDisplayTransaction {
    void displayTransaction(com.qualevik.fido.client.sdk.model.Transaction transaction, IDisplayTransactionCallback callback);
}
