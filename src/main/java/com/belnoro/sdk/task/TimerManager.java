/*
 * Runs a single elapsed-time ticker. start schedules a fixed-rate task on PoolThreads' timer
 * scheduler that, once a second, posts the formatted elapsed time for the listener to the main
 * executor. stop cancels the task and clears the shared static state. start is ignored while a
 * ticker is running, so stop has to be called before a new start.
 */
package com.belnoro.sdk.task;

import com.belnoro.sdk.listener.TimerListener;
import com.lc.commonlib.AppUtil;
import com.lc.commonlib.DateFormatUtils;
import com.lc.commonlib.Logger;
import com.lc.commonlib.PoolThreads;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class TimerManager {

    /**
     * Start of the current run, 0 when stopped; each tick compares it with its own start time to
     * detect a stale run.
     */
    private static long startTime;

    // Task that reports the elapsed time every second
    private static ScheduledFuture<?> timerFuture;

    /**
     * Does nothing when no ticker exists; cancel(true) may interrupt a tick task that is already
     * running.
     */
    public static void stop() {
        if (!AppUtil.checkNull(timerFuture)) {
            timerFuture.cancel(true);
            timerFuture = null;
            startTime = 0;
        }
    }

    public static void start(final TimerListener listener) {
        // An existing, uncancelled future means a run is active, so this call and its listener are
        // dropped.
        if (!AppUtil.checkNull(timerFuture) && !timerFuture.isCancelled()) {
            return;
        }

        startTime = System.currentTimeMillis();
        final long begin = startTime;
        timerFuture = PoolThreads.getTimerSchedues().scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                PoolThreads.getMainExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        // Ticks queued before a stop or restart see a different startTime and do
                        // nothing. Example: 65000 ms elapsed passes 65 seconds to getTimerHHMMSS.
                        if (!AppUtil.checkNull(listener) && startTime == begin) {
                            long time = System.currentTimeMillis() - begin;
                            String format = DateFormatUtils.getTimerHHMMSS(time / 1000);
                            Logger.getInstance().info(TimerManager.class, "time:" + format);
                            listener.onTimer(format);
                        }
                    }
                });
            }
        }, 1000, 1000, TimeUnit.MILLISECONDS);
    }
}
