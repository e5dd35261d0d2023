package com.qualevik.fido.client.sdk.operation;

public class ClientHelper {
}
