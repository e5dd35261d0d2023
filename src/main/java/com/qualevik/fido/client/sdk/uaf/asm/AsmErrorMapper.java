/*
 * Translates an ASM status code into the SDK's Error constant through a fixed table; 0x02 and 0x04
 * both yield AUTHENTICATOR_ACCESS_DENIED, and codes outside the table, such as 0x01, fall through
 * to UNEXPECTED_ERROR, as 0x0b does.
 */
package com.qualevik.fido.client.sdk.uaf.asm;

import com.qualevik.fido.client.sdk.core.Error;

/**
 * ASM status codes (FIDO UAF ASM API, 3.3) as SDK errors.
 */
public class AsmErrorMapper {
    private AsmErrorMapper() {
    }

    public static Error map(short statusCode) {
        switch (statusCode) {
            case 0x00: return Error.NO_ERROR;
            case 0x02: return Error.AUTHENTICATOR_ACCESS_DENIED;
            case 0x03: return Error.USER_CANCELLED;
            case 0x04: return Error.AUTHENTICATOR_ACCESS_DENIED;
            case 0x09: return Error.KEY_DISAPPEARED_PERMANENTLY;
            case 0x0b: return Error.UNEXPECTED_ERROR;
            case 0x0e: return Error.USER_NOT_RESPONSIVE;
            case 0x0f: return Error.INSUFFICIENT_AUTHENTICATOR_RESOURCES;
            case 0x10: return Error.USER_LOCKOUT;
            case 0x11: return Error.USER_NOT_ENROLLED;
            default: return Error.UNEXPECTED_ERROR;
        }
    }
}
