/*
 * Maps a factor and authenticator type to the fragment, capture, activity or default class to use.
 * Two overloads also receive a fully qualified default class name.
 */
package com.qualevik.sdk.authenticator;

import com.qualevik.sdk.authenticator.Authenticator.Factor;
import com.qualevik.sdk.authenticator.Authenticator.Type;

public interface ClassResolver {
	Class<?> getFragmentClass(Factor factor, Type type);
	Class<?> getCaptureClass(Factor factor, Type type);

    Class<?> getFragmentClass(Factor factor, Type type, String defaultFQN);
    Class<?> getCaptureClass(Factor factor, Type type, String defaultFQN);

	Class<?> getActivityClass(Factor factor, Type type);

	Class<?> getDefaultClass(Type type);
}
