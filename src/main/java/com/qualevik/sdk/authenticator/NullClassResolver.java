/*
 * ClassResolver that answers every lookup with null for any factor, type or default class name.
 * This includes the overloads that receive a fully qualified default name.
 */
package com.qualevik.sdk.authenticator;

import com.qualevik.sdk.authenticator.Authenticator.Factor;
import com.qualevik.sdk.authenticator.Authenticator.Type;

/**
 * Has no fields, so each call returns the same null regardless of order or earlier calls.
 */
public class NullClassResolver implements ClassResolver {
    @Override
    public Class<?> getActivityClass(Factor factor, Type type) {
        return null;
    }

    @Override
    public Class<?> getCaptureClass(Factor factor, Type type) {
        return null;
    }

    @Override
    public Class<?> getCaptureClass(Factor factor, Type type, String defaultFQN) {
        return null;
    }

    @Override
    public Class<?> getDefaultClass(Type type) {
        return null;
    }

    @Override
    public Class<?> getFragmentClass(Factor factor, Type type) {
        return null;
    }

    @Override
    public Class<?> getFragmentClass(Factor factor, Type type, String defaultFQN) {
        return null;
    }
}
