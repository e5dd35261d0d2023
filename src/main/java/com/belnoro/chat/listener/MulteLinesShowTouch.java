package com.belnoro.chat.listener;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

/** Lets a long text in a chat row scroll by itself: the list does not take the drag while the text can scroll. */
public class MulteLinesShowTouch implements View.OnTouchListener {
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        ViewParent parent = v.getParent();
        if (parent != null) {
            boolean scrollable = v.canScrollVertically(1) || v.canScrollVertically(-1);
            int action = event.getActionMasked();
            parent.requestDisallowInterceptTouchEvent(scrollable
                    && action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL);
        }
        return false;
    }
}
