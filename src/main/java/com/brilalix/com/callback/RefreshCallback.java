package com.brilalix.com.callback;

/**
 * Callback interface for handling refresh operations.
 */
public interface RefreshCallback {
    /**
     * Called when a refresh is requested
     */
    void refresh();
}
