/*
 * Process-wide singleton that forwards deregistration results to one callback through an Android
 * Handler. setCallback builds a Handler on the calling thread's Looper around that callback.
 * notifyFailure and notifyComplete post messages with what set to 1 and 0, and handleMessage turns
 * these into the matching callback method on the Handler's thread. Before setCallback is called,
 * both notify methods do nothing.
 */
package com.qualevik.fido.client.sdk.dereg;

import android.os.Handler;
import android.os.Message;

import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.core.IUafDeregistrationCallback;

/**
 * SDK internal notifications for dereg object internal flow
 */

public class DeregistrationNotifier {

    private static DeregistrationNotifier instance = new DeregistrationNotifier();
    class CallbackMessageHandler implements Handler.Callback {

        IUafDeregistrationCallback callback;

        public CallbackMessageHandler(IUafDeregistrationCallback callback) {
            this.callback = callback;
        }

        @Override
        public boolean handleMessage(Message msg) {

            // Code 1 expects msg.obj to be an Error. Any other code returns false, so the
            // Handler's own handling runs.
            switch (msg.what) {
                case 1:
                    callback.onUafDeregistrationFailed(
                            ((Error)msg.obj).getCode(),
                            ((Error)msg.obj).getMessage());
                    return true;
                case 0:
                    callback.onUafDeregistrationComplete();
                    return true;
            }
            return false;
        }
    }

    private Handler handler;

    // Prevent instantiation
    private DeregistrationNotifier() {}

    public static DeregistrationNotifier getInstance() {
        return instance;
    }

    /**
     * Send "dereg failed" notification
     */

    public void notifyFailure(Error error) {
        if (handler != null) {
            handler.obtainMessage(1, error).sendToTarget();
        }
    }

    /**
     * Set handler for dereg notifications
     * @param callback completion callback through which to forward client notifications
     */

    public void setCallback(IUafDeregistrationCallback callback) {
        // Each call replaces the handler, so messages posted afterwards go to the latest callback.
        // The calling thread must have a Looper.
        this.handler = new Handler(new CallbackMessageHandler(callback));
    }

    public void notifyComplete() {
        if (handler != null) {
            handler.obtainMessage(0).sendToTarget();
        }
    }
}
