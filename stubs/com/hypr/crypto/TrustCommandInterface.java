// A stand-in for the external trusted-execution crypto library's command interface (com.hypr.crypto),
// with the members its callers in com.qualevik.sdk.crypto use.
package com.hypr.crypto;

import java.security.PublicKey;

/** Commands run inside the trusted environment: named data and named key pairs. */
public interface TrustCommandInterface {

    void store(String name, byte[] data);

    /** Returns null when nothing is stored under the name. */
    byte[] retrieve(String name);

    /** Removes named data or a named key pair; true when something was removed. */
    boolean delete(String name);

    boolean exists(String name);

    void generateKeyPair(ParamSpec spec);

    PublicKey getPublicKey(ParamSpec spec) throws TrustedCommandException;

    byte[] sign(ParamSpec spec, byte[] data);
}
