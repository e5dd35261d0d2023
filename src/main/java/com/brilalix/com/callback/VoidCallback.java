package com.brilalix.com.callback;

/**
 * Callback that performs an action without arguments or result.
 */
public interface VoidCallback {

    /**
     * Executes the action.
     */
    void execute();
}
