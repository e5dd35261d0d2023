package com.belnoro.sdk.entiy;

/** One row of Parmas_TABLE: a tenant parameter by key. */
public class GlobalParmas {
    public String id;
    public String codeKey;
    public String codeValue;
}
