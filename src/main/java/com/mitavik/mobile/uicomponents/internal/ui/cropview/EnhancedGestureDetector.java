package com.mitavik.mobile.uicomponents.internal.ui.cropview;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.annotation.NonNull;

/**
 * Gesture detector for dragging: besides down and double tap it reports when a scroll begins (once
 * the finger has moved past the touch slop), each scroll step with the down, previous and current
 * events, and the end of the gesture.
 */
public class EnhancedGestureDetector implements View.OnTouchListener {

    public interface OnGestureListener {
        boolean onDown(@NonNull MotionEvent e);

        /**
         * @param e1 the down event, e2 the previous event, e3 the current one; distances go from
         *           e3 back to e2 as in GestureDetector.
         */
        boolean onScroll(@NonNull MotionEvent e1, @NonNull MotionEvent e2, @NonNull MotionEvent e3,
                         float distanceX, float distanceY);

        boolean onScrollBegin(@NonNull MotionEvent e);

        void onUp(@NonNull MotionEvent e);

        boolean onDoubleTap(@NonNull MotionEvent e);
    }

    private final OnGestureListener listener;
    private final GestureDetector doubleTapDetector;
    private final int touchSlopSquare;
    private MotionEvent downEvent;
    private MotionEvent previousEvent;
    private boolean isGestureHandled;
    private boolean isScrolling;

    public EnhancedGestureDetector(@NonNull Context context, @NonNull OnGestureListener listener) {
        this.listener = listener;
        int touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        touchSlopSquare = touchSlop * touchSlop;
        doubleTapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(@NonNull MotionEvent e) {
                return EnhancedGestureDetector.this.listener.onDoubleTap(e);
            }
        });
    }

    public void setLongPressEnabled(boolean isLongPressEnabled) {
        doubleTapDetector.setIsLongpressEnabled(isLongPressEnabled);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        doubleTapDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                reset();
                downEvent = MotionEvent.obtain(event);
                previousEvent = MotionEvent.obtain(event);
                isGestureHandled = listener.onDown(event);
                return isGestureHandled;
            case MotionEvent.ACTION_MOVE:
                return onMove(event);
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                listener.onUp(event);
                reset();
                return true;
            default:
                return false;
        }
    }

    private boolean onMove(MotionEvent event) {
        if (!isGestureHandled || downEvent == null) {
            return false;
        }
        if (!isScrolling) {
            float fromDownX = event.getX() - downEvent.getX();
            float fromDownY = event.getY() - downEvent.getY();
            if (fromDownX * fromDownX + fromDownY * fromDownY <= touchSlopSquare) {
                return true;
            }
            isScrolling = listener.onScrollBegin(event);
            if (!isScrolling) {
                isGestureHandled = false;
                return false;
            }
        }
        boolean handled = listener.onScroll(downEvent, previousEvent, event,
                previousEvent.getX() - event.getX(), previousEvent.getY() - event.getY());
        previousEvent.recycle();
        previousEvent = MotionEvent.obtain(event);
        return handled;
    }

    private void reset() {
        if (downEvent != null) {
            downEvent.recycle();
            downEvent = null;
        }
        if (previousEvent != null) {
            previousEvent.recycle();
            previousEvent = null;
        }
        isScrolling = false;
        isGestureHandled = false;
    }
}
