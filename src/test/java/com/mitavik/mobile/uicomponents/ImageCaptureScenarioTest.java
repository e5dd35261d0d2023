/*
 * Runs ImageCaptureScenario inside a CaptureView under Robolectric, with the classes listed under
 * shadows in @Config replaced by those shadows and the listed packages instrumented so the shadows
 * apply there. The first test shows a document to the camera, captures it automatically and checks
 * the bitmap and corner boundary after the turn to portrait. The second picks a gallery file that
 * is not an image and checks that the error reaches the callback and that the buttons can be
 * clicked again. In both tests the callback only appends to local lists, and the test waits on
 * those lists before asserting.
 */
package com.mitavik.mobile.uicomponents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;

import com.mitavik.mobile.rtr.EngineBehindLicence;
import com.mitavik.mobile.testing.CameraScreen;
import com.mitavik.mobile.testing.FrameFeedingCamera;
import com.mitavik.mobile.uicomponents.scenario.ImageCaptureScenario;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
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
        // With crop and manual capture off, automatic capture is the only path to a result, so no
        // step waits for user input.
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

        // The predicate also ends the wait on an error, not only on a result.
        screen.showDocument(DOCUMENT, () -> !results.isEmpty() || !errors.isEmpty());
        screen.captureView.stopCamera();

        // Using errors.toString() as the message prints any reported exception when the count is
        // not zero.
        assertEquals(errors.toString(), 0, errors.size());
        ImageCaptureScenario.Result result = results.get(0);
        // Image and boundary are turned upright with the preview (90 degrees clockwise).
        assertEquals(CameraScreen.FRAME_HEIGHT, result.getBitmap().getWidth());
        assertEquals(CameraScreen.FRAME_WIDTH, result.getBitmap().getHeight());
        Point[] boundary = result.getDocumentBoundary();
        assertNotNull(boundary);
        // Boundary corner i comes from frame corner (i + 3) % 4 turned clockwise: x' =
        // FRAME_HEIGHT - y and y' = x, within 3 px. For example, boundary[0] comes from
        // DOCUMENT[3] = (510, 410), giving (FRAME_HEIGHT - 410, 510).
        for (int i = 0; i < 4; i++) {
            Point frameCorner = DOCUMENT[(i + 3) % 4];
            assertEquals(CameraScreen.FRAME_HEIGHT - frameCorner.y, boundary[i].x, 3);
            assertEquals(frameCorner.x, boundary[i].y, 3);
        }
        // This orientation check does not depend on FRAME_HEIGHT: boundary[1] comes from (120,
        // 400), giving a sum of FRAME_HEIGHT - 280, and boundary[3] comes from (520, 70), giving
        // FRAME_HEIGHT + 450.
        assertTrue(boundary[1].x + boundary[1].y < boundary[3].x + boundary[3].y);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void galleryFileThatIsNoImageLeavesCaptureButtonsUsable() throws Exception {
        CameraScreen screen = new CameraScreen();
        List<Exception> errors = new ArrayList<>();
        ImageCaptureScenario scenario = new ImageCaptureScenario(EngineBehindLicence.create(RuntimeEnvironment.getApplication()));
        scenario.setCallback(new ImageCaptureScenario.Callback() {
            @Override
            public void onImageCaptured(ImageCaptureScenario.Result result) {
            }

            @Override
            public void onError(Exception exception) {
                errors.add(exception);
            }
        });
        screen.captureView.setCaptureScenario(scenario);
        screen.startCamera();

        // The user picks a file from the gallery that is no picture.
        File file = File.createTempFile("picked", ".jpg");
        // The temporary file is removed when the JVM exits.
        file.deleteOnExit();
        // The bytes are plain text; only the .jpg name looks like an image.
        Files.write(file.toPath(), "not a picture".getBytes("UTF-8"));
        // The gallery click starts a chooser for a result. Idling lets the click handler run
        // before the started activity is read.
        screen.captureView.findViewById(R.id.uic_image_capture_gallery).performClick();
        CameraScreen.idle();
        // The recorded chooser intent is answered with RESULT_OK and a file Uri, which hands the
        // text file to the scenario as a picked image.
        Intent chooser = shadowOf(screen.activity).getNextStartedActivityForResult().intent;
        shadowOf(screen.activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        CameraScreen.waitUntil(() -> !errors.isEmpty());

        // A single failed pick reports exactly one error.
        assertEquals(1, errors.size());
        // Capture and gallery work again for the next try.
        assertTrue(screen.captureView.findViewById(R.id.uic_image_capture_capture_image_manually_button).isClickable());
        assertTrue(screen.captureView.findViewById(R.id.uic_image_capture_gallery).isClickable());
        screen.captureView.stopCamera();
    }
}
