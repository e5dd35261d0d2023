package com.qualevik.fido.client.sdk.extension;

/**
 * Maps an extension namespace to the prefix its extension ids carry.
 */
public abstract class DialogHelper {
    public abstract String resolvePrefix(String prefix);
}
