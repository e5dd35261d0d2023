package com.mitavik.mobile.rtr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.os.Looper;

import com.mitavik.mobile.testing.DocumentImages;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import mitavik.misdk.ShadowCaptureService;
import mitavik.misdk.ShadowDataArray;
import mitavik.misdk.ShadowImagingCoreAPI;
import mitavik.misdk.ShadowLicense;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, instrumentedPackages = {"com.mitavik.mobile.rtr", "com.mitavik.mobile.ocr4"},
        shadows = {ShadowDataArray.class, ShadowLicense.class, ShadowImagingCoreAPI.class, ShadowCaptureService.class})
public class ImageCaptureServiceTest {
    private static final int WIDTH = 160;
    private static final int HEIGHT = 120;
    private static final Point[] DOCUMENT = {new Point(30, 100), new Point(35, 20), new Point(130, 15), new Point(125, 105)};

    private final List<IImageCaptureService.Status> statuses = new ArrayList<>();
    private final List<IImageCaptureService.Result> results = new ArrayList<>();
    private final List<Exception> errors = new ArrayList<>();
    private IImageCaptureService service;

    /** Camera side: every requested frame is filled with the document picture and handed back. */
    private final IImageCaptureService.Callback callback = new IImageCaptureService.Callback() {
        @Override
        public void onFrameProcessed(IImageCaptureService.Status status, IImageCaptureService.Result result) {
            statuses.add(status);
            if (result != null) {
                results.add(result);
            }
        }

        @Override
        public void onError(Exception exception) {
            errors.add(exception);
        }

        @Override
        public void onRequestLatestFrame(byte[] buffer) {
            DocumentImages.nv21(buffer, WIDTH, HEIGHT, DOCUMENT);
            service.submitRequestedFrame(buffer);
        }
    };

    @Test
    public void serviceFindsDocumentInFramesAndHandsOutStableFrame() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.INTERNET);
        service = EngineBehindLicence.create(RuntimeEnvironment.getApplication()).createImageCaptureService(callback);
        service.setProcessingThreadsCount(1);
        service.start(WIDTH, HEIGHT, 90, null);
        // Workers post to the main looper; real time passes between idles (up to 10 s).
        for (int i = 0; i < 500 && results.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        service.stop();

        assertEquals(errors.toString(), 0, errors.size());
        assertNotNull(statuses.get(0).DocumentBoundary);
        IImageCaptureService.Result result = results.get(0);
        assertEquals(WIDTH, result.ImageWidth);
        assertEquals(HEIGHT, result.ImageHeight);
        for (int i = 0; i < 4; i++) {
            assertEquals(DOCUMENT[i].x, result.DocumentBoundary[i].x, 3);
            assertEquals(DOCUMENT[i].y, result.DocumentBoundary[i].y, 3);
        }
        // A frame is handed out once the boundary stayed in place from the frame before.
        assertEquals(true, statuses.size() >= 2);
    }

    @Test
    public void startRejectsWrongFrameSettings() throws Exception {
        service = EngineBehindLicence.create(RuntimeEnvironment.getApplication()).createImageCaptureService(callback);
        assertThrows(IllegalArgumentException.class, () -> service.start(0, HEIGHT, 0, null));
        assertThrows(IllegalArgumentException.class, () -> service.start(WIDTH, HEIGHT, 45, null));
        assertThrows(IllegalArgumentException.class, () -> service.setProcessingThreadsCount(65));
    }
}
