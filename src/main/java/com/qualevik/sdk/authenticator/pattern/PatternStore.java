package com.qualevik.sdk.authenticator.pattern;

/**
 * Where a PatternCollect hands a finished pattern: stored when enrolling, checked when
 * authenticating.
 */
public interface PatternStore {

    void storePattern(String pattern);

    boolean checkPattern(String pattern);
}
