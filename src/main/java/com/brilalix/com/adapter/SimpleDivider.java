/*
 * Reserves one pixel below every row and paints it light grey, starting inset pixels to the right
 * of the list's left padding.
 */
package com.brilalix.com.adapter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A one-pixel grey line under each row, inset by {@code inset} pixels on the left.
 */
public class SimpleDivider extends RecyclerView.ItemDecoration {

    private final int inset;
    private final Paint paint = new Paint();

    public SimpleDivider(Context context, int inset) {
        this.inset = inset;
        paint.setColor(Color.LTGRAY);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The last row gets the extra pixel too.
        outRect.set(0, 0, 0, 1);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // For example, with left padding 0, inset 16 and a row ending at y=100, the line spans
            // x from 16 to the right padding edge and y from 100 to 101.
            c.drawRect(parent.getPaddingLeft() + inset, child.getBottom(), right, child.getBottom() + 1, paint);
        }
    }
}
