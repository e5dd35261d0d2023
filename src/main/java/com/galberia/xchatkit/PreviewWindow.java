/*
 * Floating overlay window that shows incoming video frames in an ImageViewEx and can be dragged
 * around the screen. startPreview creates the window and registers a FrameForwarder for frames,
 * and stopPreview removes the window and remembers its position. updateLayout moves or resizes the
 * window from code, and onTouch drags it while keeping it on screen. The windowManager field marks
 * whether the window is shown, so start and stop each act only once until the other runs.
 */
package com.galberia.xchatkit;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

public class PreviewWindow implements View.OnTouchListener{

    public static String TAG = "WebRTC";

    private WindowManager windowManager = null;
    public Bitmap frame = null;
    public ImageViewEx previewView = null;
    public WindowManager.LayoutParams layoutParams = null;
    /**
     * Default size in pixels. onTouch clamps with these values, so updateLayout keeps them in step
     * with the window.
     */
    public int width = 240;
    public int height = 320;
    /**
     * These hold the window origin until the first touch, then the last raw pointer position
     * during a drag. stopPreview stores the window origin back for the next start.
     */
    public float touchX = 10.0f;
    public float touchY = 80.0f;
    /**
     * Shorter and longer sides of the real display in pixels, measured in startPreview and used by
     * onTouch to clamp by orientation.
     */
    private int screenMin = 0;
    private int screenMax = 0;

    /**
     * Picks one of two window types by whether the device runs API level 26 or higher.
     */
    public int getWindowType(){
        return Build.VERSION.SDK_INT < 26 ? 2010 : 2038;
    }

    /**
     * Moves and resizes the shown window and stores the values so a later startPreview reuses
     * them. If called before startPreview, layoutParams is null and the resulting exception is
     * only logged.
     */
    public void updateLayout(int x, int y, int w, int h) {
        try {
            touchX = (float)x;
            touchY = (float)y;
            width = w;
            height = h;

            layoutParams.x = x;
            layoutParams.y = y;
            layoutParams.width = w;
            layoutParams.height = h;
            windowManager.updateViewLayout(previewView, layoutParams);
        } catch (Exception e) {
            DebugLog.log(TAG, e.toString());
        }
    }

    public void startPreview() {
        if (windowManager != null) {
            return;
        }
        DebugLog.log(TAG ,"startRunning");
        windowManager = (WindowManager)SDLActivity.foregroundActivity.getSystemService(Context.WINDOW_SERVICE);
        layoutParams = new WindowManager.LayoutParams();
        layoutParams.type = getWindowType();
        layoutParams.flags = 8 | 32 | 128 | 256 | 524288;
        layoutParams.gravity = 51;
        layoutParams.x = (int)touchX;
        layoutParams.y = (int)touchY;
        layoutParams.width = width;
        layoutParams.height = height;
        Display defaultDisplay = windowManager.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // From API 17 getRealMetrics gives the full display size; older levels fall back to
        // getMetrics.
        if (Build.VERSION.SDK_INT >= 17) {
            defaultDisplay.getRealMetrics(displayMetrics);
        } else {
            defaultDisplay.getMetrics(displayMetrics);
        }
        screenMin = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
        screenMax = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
        previewView = new ImageViewEx(SDLActivity.foregroundActivity);
        previewView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        previewView.setOnTouchListener(this);
        windowManager.addView(previewView, layoutParams);
        windowManager.updateViewLayout(previewView, layoutParams);
        // From here on, frames reach the view through FrameForwarder and then FrameRenderTask on
        // the UI thread.
        SDLActivity.addVideoFrameListener(new FrameForwarder(this));
    }

    public void stopPreview() {
        if (windowManager == null) {
            return;
        }
        DebugLog.log(TAG ,"stopRunning");
        SDLActivity.addVideoFrameListener(null);
        touchX = layoutParams.x;
        touchY = layoutParams.y;
        windowManager.removeView(previewView);
        // Clearing windowManager lets the next startPreview build a new view and layout.
        windowManager = null;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        try {
            int action = event.getAction();
            // ACTION_DOWN only records the pointer; each ACTION_MOVE shifts the window by the
            // pointer's movement since the last event. Example: with window x at 100, a down at
            // raw x 300 and a move to 350 give x 150.
            if (action == MotionEvent.ACTION_DOWN) {
                touchX = event.getRawX();
                touchY = event.getRawY();
            } else if(action == MotionEvent.ACTION_MOVE){
                layoutParams.x = (int)((float)layoutParams.x + (event.getRawX() - touchX));
                layoutParams.y = (int)((float)layoutParams.y + (event.getRawY() - touchY));
                // Left and top never go below 0, and the right or bottom edge never passes the
                // screen's width or height: the short side across in portrait, the long side in
                // landscape.
                boolean landscape = v.getResources().getConfiguration().orientation
                        == Configuration.ORIENTATION_LANDSCAPE;
                int screenWidth = landscape ? screenMax : screenMin;
                int screenHeight = landscape ? screenMin : screenMax;
                if (layoutParams.x < 0) {
                    layoutParams.x = 0;
                } else if (layoutParams.x + width > screenWidth) {
                    // Example in portrait with screenMin 1080 and width 240: a new x of 900 would
                    // put the right edge at 1140, so x becomes 840.
                    layoutParams.x = screenWidth - width;
                }
                if (layoutParams.y < 0) {
                    layoutParams.y = 0;
                } else if (layoutParams.y + height > screenHeight) {
                    layoutParams.y = screenHeight - height;
                }
                windowManager.updateViewLayout(previewView, layoutParams);
                touchX = event.getRawX();
                touchY = event.getRawY();
            }
        } catch (Exception e) {
            DebugLog.log(TAG, e.toString());
        }
        // Returning true consumes every touch, so the view receives the whole drag gesture.
        return true;
    }
}
