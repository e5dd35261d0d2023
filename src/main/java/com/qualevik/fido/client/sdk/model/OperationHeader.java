/*
 * Header of a UAF message; op tells whether it is Reg, Auth or Dereg.
 */
package com.qualevik.fido.client.sdk.model;

/** UAF operation header. */
public class OperationHeader {
    public Version upv;
    public Operation op;
    public String appID;
    public String serverData;
    public Extension[] exts;
}
