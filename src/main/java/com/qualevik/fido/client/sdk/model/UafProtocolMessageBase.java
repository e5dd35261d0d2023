package com.qualevik.fido.client.sdk.model;

/** Common part of every UAF message. */
public class UafProtocolMessageBase {
    public OperationHeader header;
}
