package com.qualevik.fido.client.sdk.storage;

public class AuthenticatorRecordStore {
}
