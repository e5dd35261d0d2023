package com.mitavik.mobile.testing;

import android.graphics.Point;
import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric's camera, taking callback buffers from several capture threads at once (as the
 * device camera does), and a test-side feeder that fills each buffer with a document picture and
 * hands it back as a preview frame.
 */
@Implements(Camera.class)
public class FrameFeedingCamera extends ShadowCamera {
    private static volatile FrameFeedingCamera last;
    private final List<byte[]> pending = new ArrayList<>();
    @RealObject
    private Camera camera;

    @Implementation
    protected void addCallbackBuffer(byte[] buffer) {
        synchronized (pending) {
            pending.add(buffer);
        }
        last = this;
    }

    public static FrameFeedingCamera last() {
        return last;
    }

    public Camera camera() {
        return camera;
    }

    /** Fills every buffer the capture asked for since the last call and delivers it; returns how many. */
    public int feed(int width, int height, Point[] document) {
        List<byte[]> buffers;
        synchronized (pending) {
            buffers = new ArrayList<>(pending);
            pending.clear();
        }
        for (byte[] buffer : buffers) {
            DocumentImages.nv21(buffer, width, height, document);
            invokePreviewCallback(buffer);
        }
        return buffers.size();
    }

    public static void reset() {
        last = null;
    }
}
