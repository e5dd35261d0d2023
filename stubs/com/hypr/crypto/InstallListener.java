// A stand-in for the external trusted-execution crypto library's install listener (com.hypr.crypto),
// written from its callers in com.qualevik.sdk.crypto.trust.ExtCrypto.
package com.hypr.crypto;

/** Told once whether installing the crypto service worked. */
public interface InstallListener {

    /** The service is installed; commands go through this interface. */
    void a(TrustCommandInterface trustCommandInterface);

    /** Installing failed. */
    void a(String message, Throwable cause);
}
