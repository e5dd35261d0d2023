package com.qualevik.fido.client.sdk.auth;

public interface TerminationListener {
}
