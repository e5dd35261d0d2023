/*
 * Receives the result of GcmTokenManager.registerToken on the main thread.
 */
package com.brilalix.com.gcm;

public abstract class GcmTokenCallback {
    public abstract void onSuccess();
    public abstract void onFailure();
}
