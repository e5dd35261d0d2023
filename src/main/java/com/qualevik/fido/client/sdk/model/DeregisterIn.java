/*
 * Arguments of an ASM Deregister call: the app and a single key ID.
 */
package com.qualevik.fido.client.sdk.model;

/** ASM Deregister arguments. */
public class DeregisterIn implements IAsmRequestArgs {
    public String appID;
    public String keyID;
}
