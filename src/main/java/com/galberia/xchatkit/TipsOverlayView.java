package com.galberia.xchatkit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

class TipsOverlayView extends View {
    public TipsOverlayView(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            super.onDraw(canvas);
            Rect rect = new Rect();
            // The visible frame's top is subtracted from both y values. For example, when the
            // frame starts at 60, a point stored at y 200 is drawn at y 140.
            getWindowVisibleDisplayFrame(rect);
            Paint paint = new Paint();
            paint.setColor(Color.RED);
            paint.setStrokeWidth(10.0f);
            for (int i = 0; i < TipsActivity.pendingRects.size(); i++) {
                LineSegment lineSegment = (LineSegment) TipsActivity.pendingRects.toArray()[i];
                canvas.drawLine((float) lineSegment.start.x, (float) (lineSegment.start.y - rect.top), (float) lineSegment.end.x, (float) (lineSegment.end.y - rect.top), paint);
            }
        } catch (Exception e) {
            // Drawing errors are printed and logged, so onDraw never throws.
            e.printStackTrace();
            DebugLog.log("TipsView", e.toString());
        }
    }
}
