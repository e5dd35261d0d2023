package com.qualevik.fido.client.sdk.dek;

public class DekProvider {
}
