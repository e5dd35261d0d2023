/*
 * Tracks one press on a view shown in a map info window. A down inside the view's bounds sets the
 * pressed background, re-shows the marker's window so the change appears, and schedules the
 * long-press callback on the main thread. Moving out, lifting or cancelling undoes all three.
 * Subclasses supply onLongPress, and setMarker supplies the marker used for refreshes and passed
 * to the callback.
 */
package com.brilalix.com.widget.map;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.Marker;

/**
 * Touches on a view inside a map info window (which the map draws as a picture): shows the
 * pressed background while held and reports a long press with the marker the window belongs to.
 */
public abstract class InfoWindowTouchListener implements View.OnTouchListener {

    private static final long LONG_PRESS_MS = 500;

    private final View view;
    private final Drawable normal;
    private final Drawable pressed;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Marker marker;
    private boolean down;

    /**
     * Runs 500 ms after the down. The down check skips it if the press has already ended, and
     * release runs first so the normal background is back before the subclass acts.
     */
    private final Runnable longPress = new Runnable() {
        @Override
        public void run() {
            if (down) {
                release();
                onLongPress(view, marker);
            }
        }
    };

    public InfoWindowTouchListener(View view, Drawable normal, Drawable pressed) {
        this.view = view;
        this.normal = normal;
        this.pressed = pressed;
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The event's coordinates are compared with the view's own size, so they are taken as
        // relative to the view's top-left corner.
        boolean inside = 0 <= event.getX() && event.getX() <= view.getWidth()
                && 0 <= event.getY() && event.getY() <= view.getHeight();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (inside) {
                    down = true;
                    if (pressed != null) {
                        view.setBackground(pressed);
                    }
                    refresh();
                    handler.postDelayed(longPress, LONG_PRESS_MS);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!inside) {
                    release();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                release();
                break;
            default:
                break;
        }
        // Returning false leaves the event to other handlers; this listener only watches it.
        return false;
    }

    private void release() {
        // The down flag makes repeated releases harmless, such as further moves outside or an up
        // after the long press has fired.
        if (down) {
            down = false;
            handler.removeCallbacks(longPress);
            if (normal != null) {
                view.setBackground(normal);
            }
            refresh();
        }
    }

    /** The map draws the window once; showing it again redraws the pressed state. */
    private void refresh() {
        // Only a window already open is re-shown, so a refresh never opens a closed one.
        if (marker != null && marker.isInfoWindowShown()) {
            marker.showInfoWindow();
        }
    }

    protected abstract void onLongPress(View v, Marker marker);
}
