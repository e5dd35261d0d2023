package com.qualevik.fido.client.sdk.protocol;

public class ProtocolException extends Exception {
}
