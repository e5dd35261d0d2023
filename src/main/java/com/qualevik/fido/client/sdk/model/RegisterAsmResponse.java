/*
 * Register reply from an ASM; the assertion and its scheme sit in responseData.
 */
package com.qualevik.fido.client.sdk.model;

/** ASM Register response. */
public class RegisterAsmResponse extends AsmResponse {
    public RegisterOut responseData;

    public static class RegisterOut {
        public String assertion;
        public String assertionScheme;
    }
}
