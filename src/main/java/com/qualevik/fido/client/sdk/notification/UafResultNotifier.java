package com.qualevik.fido.client.sdk.notification;

public interface UafResultNotifier {
}
