package com.qualevik.fido.client.sdk.extension;

/**
 * Uses each extension namespace as it is given.
 */
public class DefaultPrefixResolver extends DialogHelper {
    @Override
    public String resolvePrefix(String prefix) {
        return prefix;
    }
}
