package com.qualevik.fido.client.sdk.extension;

/**
 * Told when the client extensions of an operation have been generated (null) or failed.
 */
public interface ExtensionEvent {
    void onComplete(Exception e);
}
