/*
 * Receives free-text messages and status updates that pair a type with an error code.
 */
package com.alrodor.sdklibrary.listener;

public interface StatusListener {
    void onMessage(String message);

    void onStatus(String type,String errorCode);
}
