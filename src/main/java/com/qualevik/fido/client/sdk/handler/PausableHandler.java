package com.qualevik.fido.client.sdk.handler;

public class PausableHandler {
}
