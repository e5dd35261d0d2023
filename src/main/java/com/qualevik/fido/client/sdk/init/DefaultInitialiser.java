package com.qualevik.fido.client.sdk.init;

public class DefaultInitialiser {
}
