package com.qualevik.fido.client.sdk.extension;

public class RegistryBuilder {
}
