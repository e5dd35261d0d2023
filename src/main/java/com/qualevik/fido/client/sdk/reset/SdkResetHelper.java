package com.qualevik.fido.client.sdk.reset;

public class SdkResetHelper {
}
