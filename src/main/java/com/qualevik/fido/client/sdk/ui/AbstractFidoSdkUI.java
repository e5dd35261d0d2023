package com.qualevik.fido.client.sdk.ui;

public abstract class AbstractFidoSdkUI {
}
