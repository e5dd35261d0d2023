/*
 * Mutable holder of three public string fields with no behavior.
 */
package com.qualevik.sdk.authenticator.keydata;

public class KeyData {
    public String keyName;
    public String keyType;
    public String keyValue;
}
