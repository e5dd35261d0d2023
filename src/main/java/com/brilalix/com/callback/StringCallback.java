package com.brilalix.com.callback;

/**
 * Callback that receives a single string value.
 */
public interface StringCallback {

    /**
     * Accepts a string value.
     *
     * @param value The string value to process
     */
    void accept(String value);
}
