/*
 * Holds an authentication challenge as an immutable scheme and realm pair, with value equality on
 * both fields.
 */
package com.belnoro.sdk.net.okhttp.connect;

import java.util.Objects;

public final class Challenge {
    private final String scheme;
    private final String realm;

    public Challenge(String scheme, String realm) {
        this.scheme = scheme;
        this.realm = realm;
    }

    public boolean equals(Object o) {
        if (o instanceof Challenge) {
            Challenge that = (Challenge) o;
            return Objects.equals(this.scheme, that.scheme) && Objects.equals(this.realm, that.realm);
        } else {
            return false;
        }
    }

    /**
     * Null fields contribute 0, so a challenge with both fields null hashes to 31 * 899 = 27869.
     */
    public int hashCode() {
        int result = 899;
        result = result + (this.realm != null ? this.realm.hashCode() : 0);
        result = 31 * result + (this.scheme != null ? this.scheme.hashCode() : 0);
        return result;
    }

    public String realm() {
        return this.realm;
    }

    public String scheme() {
        return this.scheme;
    }

    /**
     * Formats as scheme, then the quoted realm, e.g. Basic realm="x"; a null field prints as
     * "null".
     */
    public String toString() {
        return this.scheme + " realm=\"" + this.realm + "\"";
    }
}
