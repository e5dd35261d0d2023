package com.mitavik.mobile.uicomponents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;

import com.mitavik.mobile.rtr.EngineBehindLicence;
import com.mitavik.mobile.testing.CameraScreen;
import com.mitavik.mobile.testing.FrameFeedingCamera;
import com.mitavik.mobile.uicomponents.scenario.ImageCaptureScenario;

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
        shadows = {ShadowDataArray.class, ShadowLicense.class, ShadowImagingCoreAPI.class, ShadowCaptureService.class,
                FrameFeedingCamera.class})
public class ImageCaptureScenarioTest {
    /** Document in the camera frame (landscape), corners bottom-left, top-left, top-right, bottom-right. */
    private static final Point[] DOCUMENT = {new Point(120, 400), new Point(130, 80), new Point(520, 70), new Point(510, 410)};

    @Test
    public void capturesDocumentWithItsBoundary() throws Exception {
        CameraScreen screen = new CameraScreen();
        List<ImageCaptureScenario.Result> results = new ArrayList<>();
        List<Exception> errors = new ArrayList<>();
        // As the ID capture screen sets it up: automatic capture only, the boundary returned.
        ImageCaptureScenario scenario = new ImageCaptureScenario(EngineBehindLicence.create(RuntimeEnvironment.getApplication()));
        scenario.setCropEnabled(false);
        scenario.setManualCaptureEnabled(false);
        scenario.setCallback(new ImageCaptureScenario.Callback() {
            @Override
            public void onImageCaptured(ImageCaptureScenario.Result result) {
                results.add(result);
            }

            @Override
            public void onError(Exception exception) {
                errors.add(exception);
            }
        });
        screen.captureView.setCaptureScenario(scenario);
        screen.startCamera();

        screen.showDocument(DOCUMENT, () -> !results.isEmpty() || !errors.isEmpty());
        screen.captureView.stopCamera();

        assertEquals(errors.toString(), 0, errors.size());
        ImageCaptureScenario.Result result = results.get(0);
        // Image and boundary are turned upright with the preview (90 degrees clockwise).
        assertEquals(CameraScreen.FRAME_HEIGHT, result.getBitmap().getWidth());
        assertEquals(CameraScreen.FRAME_WIDTH, result.getBitmap().getHeight());
        Point[] boundary = result.getDocumentBoundary();
        assertNotNull(boundary);
        for (int i = 0; i < 4; i++) {
            Point frameCorner = DOCUMENT[(i + 3) % 4];
            assertEquals(CameraScreen.FRAME_HEIGHT - frameCorner.y, boundary[i].x, 3);
            assertEquals(frameCorner.x, boundary[i].y, 3);
        }
        assertTrue(boundary[1].x + boundary[1].y < boundary[3].x + boundary[3].y);
    }
}
