/*
 * Authenticate reply from an ASM; the assertion and its scheme sit in the nested responseData.
 */
package com.qualevik.fido.client.sdk.model;

/** ASM Authenticate response. */
public class AuthenticateAsmResponse extends AsmResponse {
    public AuthenticateOut responseData;

    public static class AuthenticateOut {
        public String assertion;
        public String assertionScheme;
    }
}
