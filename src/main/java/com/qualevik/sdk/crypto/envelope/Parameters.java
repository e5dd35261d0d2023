package com.qualevik.sdk.crypto.envelope;

/**
 * For marker only
 *
 */
public interface Parameters {
}
