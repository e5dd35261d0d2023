package com.mitavik.mobile.uicomponents.internal.ui.cropview;

/**
 * Something on the crop edges that one gesture drags: down starts it, scroll moves it to the image
 * point (x, y) by (dx, dy) and tells whether anything moved, up ends it.
 */
public interface Draggable {
    void down();

    boolean scroll(float x, float y, float dx, float dy);

    void up();
}
