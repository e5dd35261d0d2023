package com.qualevik.fido.client.sdk.core;

/** The app lets the user choose an account. */
public interface IChooseAccount {
    void chooseAccount(com.qualevik.fido.client.sdk.model.AccountInfo[] accounts, IChooseAccountCallback callback);
}
