/*
 * Produces a status Bundle from an authentication state; implementations may return null.
 */
package com.qualevik.fido.client.sdk.state;

import android.os.Bundle;

import com.qualevik.fido.client.sdk.operation.AuthenticationState;

public interface BundleSource {
	Bundle getStatusBundle(AuthenticationState authState);
}
