/*
 * Draws a rounded track and a round knob whose colour and side both follow one checked flag. A
 * click flips the flag through setChecked, which requests a redraw, and then passes the new value
 * to the listener set with setmOnCheckedChangeListener. Calling setChecked directly redraws the
 * view but does not notify the listener.
 */
package com.brilalix.com.widget.idvview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * An on/off switch (the voice-guidance switch): a rounded track with a knob, toggled by a tap.
 */
public class SwitchButton extends View {

    public interface OnCheckedChangeListener {
        void onCheckedChanged(boolean checked);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF track = new RectF();
    private boolean checked;
    private OnCheckedChangeListener mOnCheckedChangeListener;

    public SwitchButton(Context context) {
        this(context, null);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        setOnClickListener(v -> {
            setChecked(!checked);
            // The listener is optional; with none set, a tap still toggles and redraws.
            if (mOnCheckedChangeListener != null) {
                mOnCheckedChangeListener.onCheckedChanged(checked);
            }
        });
    }

    public void setmOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mOnCheckedChangeListener = listener;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float h = getHeight();
        track.set(0, 0, getWidth(), h);
        paint.setColor(checked ? Color.rgb(0x2E, 0x7D, 0x32) : Color.rgb(0x9E, 0x9E, 0x9E));
        // A corner radius of half the height turns both ends of the track into half circles; a 40
        // px high view gets 20 px radii.
        canvas.drawRoundRect(track, h / 2, h / 2, paint);
        paint.setColor(Color.WHITE);
        // The knob's centre sits one radius in from the right edge when checked and from the left
        // edge when not. With height 40 it is at x=20 or width-20, with radius 18, leaving a 2 px
        // rim.
        float cx = checked ? getWidth() - h / 2 : h / 2;
        canvas.drawCircle(cx, h / 2, h / 2 - 2, paint);
    }
}
