package com.galberia.xchatkit;

import android.content.Context;
import android.widget.ImageView;

/**
 * The preview window's frame view.
 */
public class ImageViewEx extends ImageView {
    public ImageViewEx(Context context) {
        super(context);
    }
}
