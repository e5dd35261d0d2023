/*
 * Declares five shared integer constants for capture classes that implement or import this
 * interface.
 */
package com.qualevik.sdk.authenticator.capture;

public interface CaptureConstants {
    int BLOCK_SIZE = 4;
    int BUFFER_SIZE = 64;
    int SHIFT_LIMIT = 32;
    int ALPHA_LIMIT = 64;
    int FLAG_BIT = 1;
}
