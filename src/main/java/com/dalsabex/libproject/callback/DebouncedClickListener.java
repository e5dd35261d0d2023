/*
 * Passes a click on to onDebouncedClick only when more than 1000 ms have passed since the last
 * click it accepted. Dropped clicks do not move the timer. For example, clicks at 5000, 5600 and
 * 6100 ms let the first and third through, since 6100 − 5000 = 1100.
 */
package com.dalsabex.libproject.callback;

import android.view.View;

import java.util.Calendar;

public abstract class DebouncedClickListener implements View.OnClickListener{

    public static final int MIN_CLICK_INTERVAL=1000;
    private long lastClickTime=0L;

    public abstract void onDebouncedClick(View v);

    @Override
    public void onClick(View v) {
        long currentTimeStamp= Calendar.getInstance().getTimeInMillis();
        // The comparison is strict, so a click exactly 1000 ms after the last accepted one is
        // dropped.
        if(currentTimeStamp-lastClickTime>MIN_CLICK_INTERVAL){
            lastClickTime=currentTimeStamp;
            onDebouncedClick(v);
        }
    }
}
