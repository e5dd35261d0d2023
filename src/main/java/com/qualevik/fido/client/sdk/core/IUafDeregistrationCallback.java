package com.qualevik.fido.client.sdk.core;

public interface IUafDeregistrationCallback {
}
