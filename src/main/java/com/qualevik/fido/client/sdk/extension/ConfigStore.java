package com.qualevik.fido.client.sdk.extension;

public interface ConfigStore {
}
