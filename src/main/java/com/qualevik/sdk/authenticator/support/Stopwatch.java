/*
 * Times a span in wall-clock milliseconds and stores it in a Bundle under its label.
 */
package com.qualevik.sdk.authenticator.support;

import android.os.Bundle;

public class Stopwatch {

    private long startTime;
    private String label;


    public Stopwatch(String label) {
        this.label = label;
    }

    public void start() {
        startTime = System.currentTimeMillis();
    }

    public void putElapsed(Bundle metadata) {
        long endTime = System.currentTimeMillis();
        // Without an earlier start(), startTime is 0, so the result is the current epoch time.
        long duration = endTime - startTime;
        metadata.putLong(label, duration);
    }



}
