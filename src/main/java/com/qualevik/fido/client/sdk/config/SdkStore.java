package com.qualevik.fido.client.sdk.config;

public class SdkStore {
}
