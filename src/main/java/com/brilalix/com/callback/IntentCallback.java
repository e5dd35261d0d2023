package com.brilalix.com.callback;

import android.content.Intent;

/**
 * Callback that receives an Intent.
 */
public interface IntentCallback {

    /**
     * Handles the given Intent.
     *
     * @param intent The Intent to handle
     */
    void handleIntent(Intent intent);
}
