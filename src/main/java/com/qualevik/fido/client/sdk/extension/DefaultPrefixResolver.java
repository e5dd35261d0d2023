package com.qualevik.fido.client.sdk.extension;

public class DefaultPrefixResolver {
}
