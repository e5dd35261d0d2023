package com.qualevik.fido.client.sdk.dereg;

public class AsmDeregistrationHandler {
}
