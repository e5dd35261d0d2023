package com.qualevik.fido.client.sdk.core;

/** Told when the next failure locks the user. */
public interface IUserLockWarningListener {
    void onUserLockWarning();
}
