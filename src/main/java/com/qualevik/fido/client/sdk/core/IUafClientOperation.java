package com.qualevik.fido.client.sdk.core;

/** Handle of an SDK operation returned to the app. */
public interface IUafClientOperation {
}
