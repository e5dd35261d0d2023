package com.alrodor.sdklibrary.listener;

import android.view.View;

import java.util.Calendar;

/**
 * Ignores clicks that come within one second of the last handled click.
 */
public abstract class DebouncedClickListener implements View.OnClickListener {
    /**
     * Starting at 0 lets the first click through.
     */
    private long lastClickTime = 0;

    @Override
    public void onClick(View v) {
        long now = Calendar.getInstance().getTimeInMillis();
        // Needs strictly more than 1000 ms. Dropped clicks do not move lastClickTime. The time is
        // wall-clock time, so setting the clock back blocks clicks until it passes lastClickTime +
        // 1000.
        if (now - lastClickTime > 1000) {
            lastClickTime = now;
            onDebouncedClick(v);
        }
    }
    public abstract void onDebouncedClick(View v);
}
