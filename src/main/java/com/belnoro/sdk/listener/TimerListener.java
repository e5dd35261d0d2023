/*
 * Callback interface for a timer event identified by a type string.
 */
package com.belnoro.sdk.listener;

public interface TimerListener {
    void onTimer(String type);
}
