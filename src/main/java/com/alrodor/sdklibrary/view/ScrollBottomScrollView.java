/*
 * On every scroll change, compares the scroll offset plus the visible height with the height of
 * the first child, and calls the listener only when that at-bottom state flips.
 */
package com.alrodor.sdklibrary.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * A ScrollView that tells when its content is scrolled to the bottom and when it leaves it.
 */
public class ScrollBottomScrollView extends ScrollView {

    public interface OnScrollBottomListener {
        void onBottomReached();

        void onBottomLeft();
    }

    private OnScrollBottomListener listener;
    /**
     * Starts false, so a first scroll that lands at the bottom reports onBottomReached; after
     * that, calls come only on changes.
     */
    private boolean atBottom;

    public ScrollBottomScrollView(Context context) {
        super(context);
    }

    public ScrollBottomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollBottomListener(OnScrollBottomListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        View child = getChildAt(0);
        if (child == null || listener == null) {
            return;
        }
        // Example: offset 800 plus height 600 against a 1400-pixel child gives 1400 >= 1400, so
        // the bottom is reached.
        boolean bottom = t + getHeight() >= child.getHeight();
        if (bottom != atBottom) {
            atBottom = bottom;
            if (bottom) {
                listener.onBottomReached();
            } else {
                listener.onBottomLeft();
            }
        }
    }
}
