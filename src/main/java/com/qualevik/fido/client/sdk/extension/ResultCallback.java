package com.qualevik.fido.client.sdk.extension;

import android.os.Bundle;

/**
 * Result of an asynchronous extension callback: the extensions it adds (null for none).
 */
public interface ResultCallback {
    void onResult(Bundle result);
}
