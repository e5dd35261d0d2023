/*
 * Runs posted messages on a lazily created background HandlerThread, handing each one to the
 * subclass's doInBackground on that thread. Posting starts the thread if none exists, and shutdown
 * drops pending messages and quits it, so a later post starts a fresh thread. One lock guards the
 * thread and handler fields so that posting, removal and shutdown from different threads see them
 * consistently.
 */
package com.mitavik.mobile.uicomponents.internal.ui.boundary;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Base class for running commands in background using Handlers
 */
abstract class AsyncQueue {

    private final ReentrantLock mReentrantLock = new ReentrantLock();
    private HandlerThread mThread;
    private Handler mBackgroundHandler;
    private final String mThreadName;

    public AsyncQueue(@NonNull String threadName) {
        mThreadName = threadName;
    }

    @WorkerThread
    public abstract void doInBackground(@NonNull final Message msg);

    public void post(@NonNull Message msg) {
        postDelayed(msg, 0);
    }

    public void postDelayed(@NonNull Message msg, long delayMS) {
        try {
            mReentrantLock.lock();
            // Creates the handler on the first post or after a shutdown, so the send below has a
            // handler.
            startThreadIfNeeded();
            mBackgroundHandler.sendMessageDelayed(msg, delayMS);
        } finally {
            mReentrantLock.unlock();
        }
    }

    public void removeMessage(int what) {
        try {
            mReentrantLock.lock();
            // Before the first post or after shutdown there is no handler and nothing to remove,
            // so the call does nothing.
            if (mBackgroundHandler != null) {
                mBackgroundHandler.removeMessages(what);
            }
        } finally {
            mReentrantLock.unlock();
        }
    }

    public void shutdown() {
        try {
            mReentrantLock.lock();
            stopThreadAndCancelMessagesIfNeeded();
        } finally {
            mReentrantLock.unlock();
        }
    }

    private void startThreadIfNeeded() {
        if (mBackgroundHandler == null) {
            mThread = new HandlerThread(mThreadName, Process.THREAD_PRIORITY_BACKGROUND);
            mThread.start();
            // A single looper delivers messages in order, so doInBackground calls never overlap.
            mBackgroundHandler = new Handler(mThread.getLooper()) {
                @Override
                public void handleMessage(@NonNull Message msg) {
                    doInBackground(msg);
                }
            };
        }
    }

    private void stopThreadAndCancelMessagesIfNeeded() {
        if (mBackgroundHandler != null) {
            // Clears pending messages before quitting, and nulls both fields so the next post
            // builds a new thread.
            mBackgroundHandler.removeCallbacksAndMessages(null);
            mThread.quit();
            mThread = null;
            mBackgroundHandler = null;
        }
    }
}
