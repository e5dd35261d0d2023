package com.mitavik.mobile.uicomponents.internal.utils;

/**
 * The scenarios are written in Kotlin: fails early with a clear message when the Kotlin standard
 * library is missing from the application.
 */
public final class KotlinDependencyAssert {
    private KotlinDependencyAssert() {
    }

    public static void assertKotlinDependency() {
        try {
            Class.forName("kotlin.Unit");
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("The capture components need the Kotlin standard library (kotlin-stdlib)", e);
        }
    }
}
