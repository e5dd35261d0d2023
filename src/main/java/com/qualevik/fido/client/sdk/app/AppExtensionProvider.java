package com.qualevik.fido.client.sdk.app;

public class AppExtensionProvider {
}
