/*
 * Checks CropImageView's touch handling. A 200 by 300 bitmap is laid out in a 200 by 300 view with
 * four crop corners, so view and image coordinates match, and a touch at a corner's coordinates
 * lands on that corner. drag sends a down event, five evenly spaced moves and an up event. The
 * tests check that dragging a corner moves only that corner and reports the new points to the
 * change listener, and that a drag away from the edges, or with dragging turned off, changes
 * nothing.
 */
package com.mitavik.mobile.uicomponents.internal.ui.cropview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.SystemClock;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CropImageViewTest {
    /**
     * Each listener call appends the points it was given; the first test compares the last entry
     * with the view's current points.
     */
    private final List<List<Point>> changes = new ArrayList<>();

    private CropImageView showCropView() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CropImageView view = new CropImageView(activity);
        view.setImageBitmap(Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888));
        // The edge size equals the bitmap size, so the corners are given in image pixels.
        view.setEdges(new Size(200, 300), new Point[]{new Point(40, 250), new Point(50, 40), new Point(160, 50), new Point(150, 260)});
        view.setOnCropEdgesChangeListener(changes::add);
        // Measured exactly, laid out and drawn once at 200 by 300 before any touch, so the image
        // maps 1:1 onto the view.
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 200, 300);
        view.draw(new Canvas(Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888)));
        return view;
    }

    private static void drag(View view, float fromX, float fromY, float toX, float toY) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        for (int step = 1; step <= 5; step++) {
            // Move number step is step/5 of the way: from (50, 40) to (80, 70), step 1 gives (56,
            // 46) and step 5 gives (80, 70).
            float x = fromX + (toX - fromX) * step / 5;
            float y = fromY + (toY - fromY) * step / 5;
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + 10 * step, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    @Test
    public void draggingVertexMovesThatCornerOnly() {
        CropImageView view = showCropView();
        drag(view, 50, 40, 80, 70);

        List<Point> points = view.getCropEdges().getPoints();
        assertTrue(!changes.isEmpty());
        // The last reported points match what getCropEdges returns.
        assertEquals(points, changes.get(changes.size() - 1));
        // Corner 1 started at (50, 40), the drag start, so it follows the touch to (80, 70).
        assertEquals(new Point(80, 70), points.get(1));
        assertEquals(new Point(40, 250), points.get(0));
        assertEquals(new Point(160, 50), points.get(2));
        assertEquals(new Point(150, 260), points.get(3));
    }

    @Test
    public void touchesAwayFromEdgesOrWithDragOffMoveNothing() {
        CropImageView view = showCropView();
        // (100, 150) lies inside the quadrilateral, away from every corner and edge.
        drag(view, 100, 150, 120, 170);
        // With dragging off, the same corner drag as in the first test must move nothing.
        view.setDragEnabled(false);
        drag(view, 50, 40, 80, 70);

        assertTrue(changes.isEmpty());
        assertEquals(new Point(50, 40), view.getCropEdges().getPoints().get(1));
    }
}
