/*
 * Holds one compile-time flag, SHOW_PRINT_STACK, set to false.
 */
package com.nortato.base;

public class AppSecuityConfig {
    public static final boolean SHOW_PRINT_STACK = false;
}
