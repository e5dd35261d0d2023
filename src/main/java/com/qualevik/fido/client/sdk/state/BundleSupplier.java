/*
 * Supplies a Bundle on request, taking no input.
 */
package com.qualevik.fido.client.sdk.state;

import android.os.Bundle;

public interface BundleSupplier {
	Bundle getBundle();
}
