package com.qualevik.fido.client.sdk.settings;

public class PiiSettings {
}
