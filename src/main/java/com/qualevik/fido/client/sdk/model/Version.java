/*
 * Major.minor protocol version, ordered by major and then minor; equals and hashCode follow that
 * ordering.
 */
package com.qualevik.fido.client.sdk.model;

/** UAF protocol version. */
public class Version implements Comparable<Version> {
    public int major;
    public int minor;

    public Version() {
    }

    public Version(int major, int minor) {
        this.major = major;
        this.minor = minor;
    }

    /**
     * Comparing with null throws NullPointerException when other.major is read.
     */
    @Override
    public int compareTo(Version other) {
        if (major != other.major) {
            return major < other.major ? -1 : 1;
        }
        return Integer.compare(minor, other.minor);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Version && compareTo((Version) o) == 0;
    }

    @Override
    public int hashCode() {
        // For example 1.1 gives 1*31+1 = 32.
        return major * 31 + minor;
    }

    @Override
    public String toString() {
        // For example Version(1, 0) prints as "1.0".
        return major + "." + minor;
    }
}
