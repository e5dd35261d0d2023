/*
 * ViewPager whose drag paging can be switched off. While swipingEnabled is false, it neither
 * intercepts nor consumes touch events, so child views still receive them.
 */
package com.qualevik.sdk.authenticator;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class SwipeableViewPager extends ViewPager {

    /**
     * Starts true, so the pager behaves like a plain ViewPager until setSwipingEnabled(false) is
     * called.
     */
    private boolean swipingEnabled = true;

    public SwipeableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (this.swipingEnabled) {
            return super.onInterceptTouchEvent(event);
        }

        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (this.swipingEnabled) {
            return super.onTouchEvent(event);
        }

        return false;
    }

    public void setSwipingEnabled(boolean enabled) {
        swipingEnabled = enabled;
    }
}
