/*
 * Drives one mp3 voice recording through the audio package's VoiceRecorder singleton and reports
 * to a single listener. startRecording() starts the record thread, arms a 59-second timer that
 * stops the recording on the main executor, and begins a progress loop on a Handler.
 * stopRecording() and cancelRecording() end the recording. timeoutTask doubles as the in-progress
 * flag: once it is null, the progress loop and stopRecording() both do nothing.
 */
package com.belnoro.chat.util;

import android.content.Context;
import android.os.Handler;

import com.belnoro.chat.audio.Mp3RecordThread;
import com.lc.commonlib.App;
import com.lc.commonlib.FileUtils;
import com.lc.commonlib.PoolThreads;

import java.io.File;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * 录音管理
 */
public class VoiceRecorder {

    private ScheduledFuture<?> timeoutTask;
    private String directory;

    /**
     * 录音文件名,包括扩展名
     */
    private String fileName;
    private long startTime;
    private long stopTime;
    private RecordStatusListener listener;
    private Mp3RecordThread recordThread;
    /**
     * The Handler is created while the object is built, so it is bound to the Looper of the
     * constructing thread, which must have one.
     */
    private Handler handler = getHandler();

    private Runnable progressTask = new Runnable() {
        public void run() {
            reportProgress();
        }
    };
    private int progressInterval = 100;


    public VoiceRecorder() {
        // Records into a "voice" folder made by FileUtils.createSDDir under the app context.
        this(FileUtils.createSDDir(App.getAppCtx(), "voice").getAbsolutePath());
    }


    public VoiceRecorder(String dir) {
        File dirFile = new File(dir);
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }
        this.directory = dir;
    }


    private synchronized Handler getHandler() {
        if (handler == null) {
            handler = new Handler();
        }
        return handler;
    }


    private void reportProgress() {
        if (timeoutTask == null)
            return;

        if (listener != null) {
            // Reports the record thread's current volume and the milliseconds since start, then
            // reposts itself every progressInterval, 100 ms.
            listener.onProgress(recordThread.getVolume(), System.currentTimeMillis() - startTime);
        }

        handler.postDelayed(progressTask, progressInterval);
    }


    /**
     * Starts recording into a new mp3 file, stopped automatically after 59 seconds
     *
     * @return 1 on success, -1 if the recorder could not be started
     */
    public int startRecording(Context context) {
        // A timer left over from an earlier recording is cancelled first, so it cannot stop the
        // new one.
        if (timeoutTask != null && !timeoutTask.isDone()) {
            timeoutTask.cancel(true);
            timeoutTask = null;
        }

        fileName = ChatUtil.getTimestamp() + ".mp3";
        recordThread = com.belnoro.chat.audio.VoiceRecorder.getInstance().startRecording(fileName);
        // On failure, no new timer or progress loop is started.
        if (recordThread == null)
            return -1;

        startTime = System.currentTimeMillis();
        timeoutTask = PoolThreads.getTimerSchedues().schedule(new Runnable() {
            @Override
            public void run() {
                PoolThreads.getMainExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        stopRecording();
                    }
                });
            }
        }, 59L, TimeUnit.SECONDS);
        reportProgress();
        return 1;
    }


    public long stopRecording() {
        if (timeoutTask == null)
            return 0;

        if (timeoutTask != null && !timeoutTask.isDone()) {
            timeoutTask.cancel(true);
            timeoutTask = null;
        }

        // A timer that has already fired is done and skips the branch above, so this clears it
        // too; from here on timeoutTask is null.
        if (timeoutTask != null) {
            timeoutTask = null;
        }

        com.belnoro.chat.audio.VoiceRecorder.getInstance().stopRecording();

        stopTime = System.currentTimeMillis();
        long duration = (stopTime - startTime);
        listener.onFinished(duration, directory + File.separator + fileName);
        handler.removeCallbacksAndMessages(null);
        // Returns the elapsed milliseconds, the same duration handed to the listener; for example,
        // a start at 1000 and a stop at 4500 give 3500.
        return stopTime - startTime;
    }


    /**
     * cancel the voice recorder
     */
    public void cancelRecording(Context context) {
        if (timeoutTask != null && !timeoutTask.isDone()) {
            timeoutTask.cancel(true);
            timeoutTask = null;
        }

        if (timeoutTask != null) {
            timeoutTask = null;
        }

        // Unlike stopRecording(), this calls no listener; the progress loop ends on its next tick
        // because timeoutTask is now null.
        com.belnoro.chat.audio.VoiceRecorder.getInstance().cancelRecording();
    }


    /***
     * 设置录音监听
     *
     * @param listener
     */
    public void setOnAudioStatusUpdateListener(RecordStatusListener listener) {
        this.listener = listener;
    }


    public interface RecordStatusListener {
        void onProgress(double power, long duration);

        void onFinished(long duration, String filePath);
    }

}
