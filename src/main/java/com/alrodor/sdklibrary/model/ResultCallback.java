/*
 * Receives the outcome of an API call, tagged with the builder's command number.
 */
package com.alrodor.sdklibrary.model;

public interface ResultCallback {

    void onResult(int command, Object ret);

    void onFailure(int command, String error, String msg);
}
