package com.qualevik.fido.client.sdk.tlv;

public class SignAssertionParser {
}
