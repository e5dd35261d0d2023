package com.qualevik.fido.client.sdk.model;

/** UAF operation names. */
public enum Operation {
    Reg, Auth, Dereg
}
