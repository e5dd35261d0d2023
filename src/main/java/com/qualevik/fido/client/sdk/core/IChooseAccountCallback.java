package com.qualevik.fido.client.sdk.core;

/** The app hands back the account the user chose. */
public interface IChooseAccountCallback {
    void onChooseAccountComplete(com.qualevik.fido.client.sdk.model.AccountInfo accountInfo);

    void onChooseAccountFailed(String message);
}
