// A stand-in for the external trusted-execution crypto library's command failure (com.hypr.crypto).
package com.hypr.crypto;

/** A trusted command failed, for example because the named key does not exist. */
public class TrustedCommandException extends RuntimeException {

    public TrustedCommandException(String message) {
        super(message);
    }

    public TrustedCommandException(String message, Throwable cause) {
        super(message, cause);
    }
}
