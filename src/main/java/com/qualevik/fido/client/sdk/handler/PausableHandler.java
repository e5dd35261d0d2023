package com.qualevik.fido.client.sdk.handler;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * A main-thread handler that holds its messages while paused (for example while the app's
 * activity is stopped) and delivers them in order on resume.
 */
public abstract class PausableHandler extends Handler {
    private final List<Message> held = new ArrayList<>();
    private boolean paused;

    protected PausableHandler() {
        super(Looper.getMainLooper());
    }

    public synchronized void pause() {
        paused = true;
    }

    public synchronized void resume() {
        paused = false;
        while (!held.isEmpty()) {
            sendMessage(held.remove(0));
        }
    }

    @Override
    public final synchronized void handleMessage(Message message) {
        if (paused) {
            Message copy = new Message();
            copy.copyFrom(message);
            held.add(copy);
        } else {
            internalHandleMessage(message);
        }
    }

    protected abstract void internalHandleMessage(Message message);
}
