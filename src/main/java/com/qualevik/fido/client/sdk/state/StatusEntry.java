package com.qualevik.fido.client.sdk.state;

public class StatusEntry {
}
