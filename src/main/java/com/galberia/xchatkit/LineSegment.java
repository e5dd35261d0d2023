/*
 * Start and end points of one line that TipsOverlayView draws.
 */
package com.galberia.xchatkit;

import android.graphics.Point;

class LineSegment {
    public Point end;
    public Point start;

    public LineSegment(int x1, int y1, int x2, int y2) {
        this.start = new Point(x1, y1);
        this.end = new Point(x2, y2);
    }
}
