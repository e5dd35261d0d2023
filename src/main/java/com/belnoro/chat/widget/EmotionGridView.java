/*
 * A GridView for one page of emoji; both constructors only pass their arguments on to GridView.
 */
package com.belnoro.chat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/** One page of the emoji panel. */
public class EmotionGridView extends GridView {
    public EmotionGridView(Context context) {
        super(context);
    }

    public EmotionGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
