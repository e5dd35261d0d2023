/*
 * A LinearLayout wrapping one BitmapRender child that fills it. Frames from drawBitmap and still
 * images from setImage are forwarded to that renderer.
 */
package com.lc.webrtcsdk.define;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.lc.webrtcsdk.video.BitmapRender;

public class VideoRenderView extends LinearLayout {
    private BitmapRender renderer;

    public VideoRenderView(Context context) {
        this(context, null);
    }

    public VideoRenderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoRenderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        renderer = new BitmapRender(context);
        // Passing -1 for both sizes is MATCH_PARENT, so the renderer fills this layout.
        addView(renderer, -1, -1);
    }

    public void drawBitmap(Bitmap bitmap, int rotate) {
        renderer.renderBitmap(bitmap, rotate);
    }

    public void setImage(int resource) {
        // Decodes the drawable resource into a Bitmap and passes it to the Bitmap overload.
        setImage(BitmapFactory.decodeResource(getResources(), resource));
    }

    public void setImage(Bitmap bitmap) {
        renderer.setBitmap(bitmap);
    }

}
