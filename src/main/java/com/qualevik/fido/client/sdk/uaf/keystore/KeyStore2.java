package com.qualevik.fido.client.sdk.uaf.keystore;

public class KeyStore2 {
}
