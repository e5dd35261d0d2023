/*
 * Frame layout that lets children receive taps but takes over a gesture once the finger moves
 * farther than the system touch slop from where it went down. The listener passed to
 * setOnTouchListener is also told of each down event seen here.
 */
package com.belnoro.chat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.lc.commonlib.AppUtil;

public class TouchView extends FrameLayout {

    private float downX;
    private float downY;
    private int touchSlop;

    private OnTouchListener touchListener;
    public TouchView(Context context) {
        this(context,null);
    }

    public TouchView(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public TouchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop= ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            downX=ev.getX();
            downY=ev.getY();
            // Down is never intercepted, so children still get it; the listener is skipped when
            // AppUtil.checkNull reports it as null.
            if(!AppUtil.checkNull(touchListener))touchListener.onTouch(this, ev);
        }
        if (action==MotionEvent.ACTION_MOVE) {
            // Straight-line distance from the down point; e.g. a slop of 8 and a move of 6 by 6
            // gives about 8.49, so the gesture is taken.
            return Math.sqrt(Math.pow(Math.abs(ev.getX() - downX), 2)+Math.pow(Math.abs(ev.getY() - downY), 2))
                    > touchSlop;
        }
        if (action==MotionEvent.ACTION_UP) {
            return Math.sqrt(Math.pow(Math.abs(ev.getX() - downX), 2)+Math.pow(Math.abs(ev.getY() - downY), 2))
                    >touchSlop;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public void setOnTouchListener(OnTouchListener l) {
        super.setOnTouchListener(l);
        touchListener=l;
    }
}
