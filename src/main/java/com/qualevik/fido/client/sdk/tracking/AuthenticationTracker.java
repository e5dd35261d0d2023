package com.qualevik.fido.client.sdk.tracking;

public class AuthenticationTracker {
}
