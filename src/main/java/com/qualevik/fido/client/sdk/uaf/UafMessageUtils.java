package com.qualevik.fido.client.sdk.uaf;

public class UafMessageUtils {
}
