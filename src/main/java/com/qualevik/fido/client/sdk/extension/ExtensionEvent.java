package com.qualevik.fido.client.sdk.extension;

public class ExtensionEvent {
}
