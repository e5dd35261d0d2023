/*
 * Measures the window's visible display frame under the activity's content view, which shrinks
 * when the keyboard covers part of the window. The size seen at construction is recorded as the
 * original, and callers can replace it with the setters.
 */
package com.brilalix.com.widget.leftmenu.keyboard;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;

/**
 * Keeps the content area's size from before the soft keyboard or a rotation changed it.
 */
public class SoftKeyboardHelper {

    private final View content;
    private int originalWidth;
    private int originalHeight;

    public SoftKeyboardHelper(Activity activity) {
        content = activity.findViewById(android.R.id.content);
        // These are read once here, so they hold the full size only if the helper is created while
        // the keyboard is hidden.
        originalWidth = getContentWidth();
        originalHeight = getContentHeight();
    }

    private Rect visibleFrame() {
        Rect rect = new Rect();
        // If the activity has no content view, the rect stays empty and both sizes read as 0.
        if (content != null) {
            content.getWindowVisibleDisplayFrame(rect);
        }
        return rect;
    }

    public int getContentWidth() {
        return visibleFrame().width();
    }

    public int getContentHeight() {
        return visibleFrame().height();
    }

    public void setOriginalWidth(int originalWidth) {
        this.originalWidth = originalWidth;
    }

    public void setOriginalHeight(int originalHeight) {
        this.originalHeight = originalHeight;
    }
}
