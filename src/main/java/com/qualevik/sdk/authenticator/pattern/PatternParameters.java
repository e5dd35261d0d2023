package com.qualevik.sdk.authenticator.pattern;

import android.os.Bundle;

/**
 * Enrolment rules for a pattern, read from the request extensions: "length.min" and "length.max"
 * dots (defaults 4 and 9) and "weakpatterns", a comma separated list of refused patterns.
 */
public class PatternParameters {

    private int minSize = 4;
    private int maxSize = 9;
    private String weakPatterns = "";

    public PatternParameters() {
    }

    public PatternParameters(Bundle extensions) {
        if (extensions != null) {
            minSize = parse(extensions.get("length.min"), minSize);
            maxSize = parse(extensions.get("length.max"), maxSize);
            weakPatterns = extensions.getString("weakpatterns", weakPatterns);
        }
    }

    private static int parse(Object value, int defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.toString());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public int getMinSize() {
        return minSize;
    }

    public int getMaxSize() {
        return maxSize;
    }

    public String getWeakPatterns() {
        return weakPatterns;
    }
}
