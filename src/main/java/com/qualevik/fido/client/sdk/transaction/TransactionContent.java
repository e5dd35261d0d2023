package com.qualevik.fido.client.sdk.transaction;

public class TransactionContent {
}
