/*
 * UAF extension; fail_if_unknown is false with both constructors, as Java zeroes booleans.
 */
package com.qualevik.fido.client.sdk.model;

/** UAF extension: id and data. */
public class Extension {
    public String id;
    public String data;
    public boolean fail_if_unknown;

    public Extension() {
    }

    public Extension(String id, String data) {
        this.id = id;
        this.data = data;
    }
}
