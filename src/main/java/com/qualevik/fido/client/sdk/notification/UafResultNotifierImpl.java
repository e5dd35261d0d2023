package com.qualevik.fido.client.sdk.notification;

public class UafResultNotifierImpl {
}
