/*
 * Holds two static delayed tasks on the shared scheduler from PoolThreads: a session timeout that
 * disconnects GlobalManager, and a tips task supplied by the caller. Each start cancels the
 * pending task of the same kind before storing the new future. The cancel methods interrupt a
 * running task and drop its future.
 */
package com.belnoro.chat.floatwindow;

import com.belnoro.sdk.ChatConstant;
import com.belnoro.sdk.GlobalManager;
import com.lc.commonlib.AppUtil;
import com.lc.commonlib.Constant;
import com.lc.commonlib.PoolThreads;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class SessionTimer {
    private static ScheduledFuture<?> sessionTimer;
    private static ScheduledFuture<?> tipsTimer;
    public static void startTimeout(){
        // The timeout is armed only while the status is "normal", and the status is checked again
        // when it fires, so a change in between prevents the disconnect.
        if(AppUtil.isEqual(ChatConstant.SESSION_STATUS,"normal")){
            // A previously pending sessionTimer is cancelled before it is replaced.
            cancelSessionTimer();
            sessionTimer = PoolThreads.getTimerSchedues().schedule(new Runnable() {
                    @Override
                    public void run() {
                        if(AppUtil.isEqual(ChatConstant.SESSION_STATUS,"normal")) {
                            GlobalManager.getInstance().disConnect();
                        }
                    }
                },Constant.TIPS_TIME_THREE_MINUTES+Constant.TIPS_TIME_FOURE_MINUTES, TimeUnit.MILLISECONDS);
        }
    }

    public static void scheduleTask(final Runnable runnable){
        cancelTipsTimer();
        // The new tips task replaces any pending one and runs 120 seconds later.
        tipsTimer = PoolThreads.getTimerSchedues().schedule(runnable,120L, TimeUnit.SECONDS);
    }

    public static void cancelSessionTimer(){
        if(!AppUtil.checkNull(sessionTimer)) {
            // cancel(true) also interrupts the task if it is already running, and nulling the
            // field lets the next cancel skip it.
            sessionTimer.cancel(true);
            sessionTimer = null;
        }
    }

    public static void postToMain(final Runnable runnable){
        // The future is not kept, so these delayed hand-offs cannot be cancelled; after 800 ms
        // each runnable is passed to the main executor.
        PoolThreads.getTimerSchedues().schedule(new Runnable() {
            @Override
            public void run() {
                PoolThreads.getMainExecutor().execute(runnable);
            }
        },800,TimeUnit.MILLISECONDS);
    }


    public static void cancelTipsTimer(){
        if(!AppUtil.checkNull(tipsTimer)) {
            tipsTimer.cancel(true);
            tipsTimer = null;
        }
    }
}
