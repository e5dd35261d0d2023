package com.qualevik.fido.client.sdk.extension;

public class ClientInfoExtensionProvider {
}
