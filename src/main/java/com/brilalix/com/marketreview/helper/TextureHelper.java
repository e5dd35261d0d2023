package com.brilalix.com.marketreview.helper;

import android.graphics.SurfaceTexture;

/** Frees the video surface's texture once the player stops drawing on it. */
public class TextureHelper {

    public static void releaseTexture(SurfaceTexture texture) {
        if (texture != null) {
            texture.release();
        }
    }
}
