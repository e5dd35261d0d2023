package com.qualevik.fido.client.sdk.auth;

public class AsmAuthenticationClient {
}
