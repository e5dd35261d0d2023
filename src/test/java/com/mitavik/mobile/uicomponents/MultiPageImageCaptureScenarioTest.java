/*
 * Runs MultiPageImageCaptureScenario in a CaptureView under Robolectric and follows its screens by
 * checking which fragment the activity hosts in the capture view's container. The start method
 * builds the scenario from a Builder, sends onError and onFinished into the fields errors and
 * finished, attaches it and starts the camera. previewOfOnePage adds the document capture up to
 * the crop preview. The tests cover capturing two pages and recropping one, an editor page id that
 * matches no stored page, accepting a preview, and closing or recreating the activity while the
 * preview is shown. Most tests end by calling clear on the Result, which empties its stored pages.
 */
package com.mitavik.mobile.uicomponents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Instrumentation;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.test.platform.app.InstrumentationRegistry;

import com.mitavik.mobile.rtr.EngineBehindLicence;
import com.mitavik.mobile.testing.CameraScreen;
import com.mitavik.mobile.testing.FrameFeedingCamera;
import com.mitavik.mobile.uicomponents.internal.ui.crop.page.PageCropFragment;
import com.mitavik.mobile.uicomponents.internal.ui.crop.preview.PreviewImageCropFragment;
import com.mitavik.mobile.uicomponents.internal.ui.multipage.PageViewerFragment;
import com.mitavik.mobile.uicomponents.scenario.MultiPageImageCaptureScenario;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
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
public class MultiPageImageCaptureScenarioTest {
    // Same corners as in the single-page test. The top edge, from (130, 80) to (520, 70), is about
    // 390 px; the side edges are about 320 px and 340 px.
    private static final Point[] DOCUMENT = {new Point(120, 400), new Point(130, 80), new Point(520, 70), new Point(510, 410)};

    // JUnit creates a new test instance for each test method, so these lists start empty in every
    // test.
    private final List<MultiPageImageCaptureScenario.Result> finished = new ArrayList<>();
    private final List<Exception> errors = new ArrayList<>();

    @Test
    public void capturesPagesReviewsCropsAndFinishes() throws Exception {
        CameraScreen screen = new CameraScreen();
        MultiPageImageCaptureScenario scenario = start(screen, new MultiPageImageCaptureScenario.Builder(
                EngineBehindLicence.create(RuntimeEnvironment.getApplication()), RuntimeEnvironment.getApplication())
                .setRequiredPageCount(2));

        // Two pages are captured; then the page viewer opens.
        screen.showDocument(DOCUMENT, () -> shown(screen) instanceof PageViewerFragment || !errors.isEmpty());
        assertEquals(errors.toString(), 0, errors.size());
        assertTrue(shown(screen) instanceof PageViewerFragment);
        // getResult can be read while the scenario is still running; it already holds both
        // captured pages.
        assertEquals(2, scenario.getResult().getPages().size());

        // Crop the shown page to the whole image.
        click(screen, R.id.uic_multipage_image_capture_crop_page_btn);
        // Waits until the crop fragment is shown and its progress bar is hidden before pressing
        // any of its buttons.
        CameraScreen.waitUntil(() -> shown(screen) instanceof PageCropFragment
                && shown(screen).getView().findViewById(R.id.uic_crop_progress_bar).getVisibility() != View.VISIBLE);
        // Full crop, then accept: the page's crop becomes the whole image, and the viewer comes
        // back.
        click(screen, R.id.uic_full_crop_button);
        click(screen, R.id.uic_crop_accept);
        CameraScreen.waitUntil(() -> shown(screen) instanceof PageViewerFragment);

        // Done makes the scenario call onFinished, which appends the Result to finished.
        click(screen, R.id.uic_multipage_image_capture_done_btn);
        screen.captureView.stopCamera();
        assertEquals(1, finished.size());
        List<String> pages = finished.get(0).getPages();
        assertEquals(2, pages.size());
        // Counts the pages whose image matches its original within 2 px in both dimensions. Only
        // the recropped page should match.
        int wholePages = 0;
        for (String page : pages) {
            Bitmap image = finished.get(0).loadImage(page);
            assertNotNull(image);
            Bitmap original = finished.get(0).loadOriginalImage(page);
            // A page is the document cut out and turned upright with the preview (its 390 px top
            // edge becomes the height); the recropped page is the whole frame.
            if (Math.abs(image.getWidth() - original.getWidth()) <= 2 && Math.abs(image.getHeight() - original.getHeight()) <= 2) {
                wholePages++;
            } else {
                // Turned upright, the 390 px top edge becomes the height, and the width is about
                // the mean of the sides: (320 + 340) / 2 = 330.
                assertEquals(390, image.getHeight(), 5);
                assertEquals(330, image.getWidth(), 5);
            }
        }
        assertEquals(1, wholePages);
        // After clear, getPages is empty, as the next line checks.
        finished.get(0).clear();
        assertEquals(0, finished.get(0).getPages().size());
    }

    @Test
    public void startAsEditorAtAPageNotStoredCapturesAsUsual() throws Exception {
        CameraScreen screen = new CameraScreen();
        // An editor page id that no stored page has.
        MultiPageImageCaptureScenario scenario = start(screen, new MultiPageImageCaptureScenario.Builder(
                EngineBehindLicence.create(RuntimeEnvironment.getApplication()), RuntimeEnvironment.getApplication())
                .setRequiredPageCount(1)
                .setStartAsEditorAtPage("no-such-page"));

        // No stored page has that id, so the camera captures the page as without one.
        screen.showDocument(DOCUMENT, () -> shown(screen) instanceof PageViewerFragment || !errors.isEmpty());
        assertEquals(errors.toString(), 0, errors.size());
        assertTrue(shown(screen) instanceof PageViewerFragment);
        assertEquals(1, scenario.getResult().getPages().size());
        screen.captureView.stopCamera();
        scenario.getResult().clear();
    }

    @Test
    public void previewShowsCapturedPageBeforeItIsSaved() throws Exception {
        // previewOfOnePage returns with a PreviewImageCropFragment shown.
        CameraScreen screen = previewOfOnePage();
        // Accepting the preview saves the page and returns to the page viewer.
        click(screen, R.id.uic_crop_accept);
        CameraScreen.waitUntil(() -> shown(screen) instanceof PageViewerFragment);
        click(screen, R.id.uic_multipage_image_capture_done_btn);
        screen.captureView.stopCamera();

        assertEquals(errors.toString(), 0, errors.size());
        List<String> pages = finished.get(0).getPages();
        assertEquals(1, pages.size());
        // A height of about 390 shows that the saved page is the cut-out document, not the whole
        // frame.
        assertEquals(390, finished.get(0).loadImage(pages.get(0)).getHeight(), 5);
        finished.get(0).clear();
    }

    @Test
    public void closingTheScreenWhilePreviewIsShownEndsCleanly() throws Exception {
        CameraScreen screen = previewOfOnePage();

        // The screen is closed while the preview shows: paused, stopped, finished and destroyed.
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Lifecycle calls follow the order Android uses when a screen closes. finish comes before
        // destroy, so the activity is finishing while it is destroyed.
        instrumentation.callActivityOnPause(screen.activity);
        instrumentation.callActivityOnStop(screen.activity);
        screen.activity.finish();
        instrumentation.callActivityOnDestroy(screen.activity);
        CameraScreen.idle();

        assertTrue(screen.activity.isDestroyed());
        // No error may be reported while the screen closes with the preview up.
        assertEquals(errors.toString(), 0, errors.size());
    }

    @Test
    public void previewRecreatedAfterTheProcessWasKilledClosesToTheCamera() throws Exception {
        CameraScreen screen = previewOfOnePage();

        // The host leaves the screen while the preview shows, its state is saved, and the process
        // is killed: the new activity restores the fragments from that state alone.
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // The camera is stopped before the activity goes through pause and stop.
        screen.captureView.stopCamera();
        instrumentation.callActivityOnPause(screen.activity);
        instrumentation.callActivityOnStop(screen.activity);
        Bundle state = new Bundle();
        // The bundle receives the saved state, fragment state included, that a restore after
        // process death would get.
        instrumentation.callActivityOnSaveInstanceState(screen.activity, state);

        // create(state) builds a new activity that has only the saved bundle to work from.
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).create(state);
        FragmentActivity activity = controller.get();
        // The AppCompat theme is set before the content view is inflated.
        activity.setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
        // A new CaptureView with no scenario set, sized 480 by 640.
        activity.setContentView(new CaptureView(activity), new ViewGroup.LayoutParams(480, 640));
        // Runs the rest of the lifecycle up to visible, so any restored fragments would be
        // started.
        controller.start().postCreate(state).resume().visible();
        CameraScreen.idle();

        // The captured image is gone with the process, so the preview and its storage are closed.
        assertTrue(activity.getSupportFragmentManager().getFragments().toString(),
                activity.getSupportFragmentManager().getFragments().isEmpty());
    }

    /** A one-page scenario with preview, its document shown: the crop preview is up. */
    private CameraScreen previewOfOnePage() throws Exception {
        CameraScreen screen = new CameraScreen();
        start(screen, new MultiPageImageCaptureScenario.Builder(
                EngineBehindLicence.create(RuntimeEnvironment.getApplication()), RuntimeEnvironment.getApplication())
                .setRequiredPageCount(1)
                .setShowPreviewEnabled(true));
        screen.showDocument(DOCUMENT, () -> shown(screen) instanceof PreviewImageCropFragment || !errors.isEmpty());
        assertTrue(shown(screen) instanceof PreviewImageCropFragment);
        return screen;
    }

    // The callback is set before the scenario is attached and the camera started, so reports from
    // the first frames already reach the lists. onClose results are ignored.
    private MultiPageImageCaptureScenario start(CameraScreen screen, MultiPageImageCaptureScenario.Builder builder) {
        MultiPageImageCaptureScenario scenario = builder.build();
        scenario.setCallback(new MultiPageImageCaptureScenario.Callback() {
            @Override
            public void onClose(MultiPageImageCaptureScenario.Result result) {
            }

            @Override
            public void onError(Exception exception, MultiPageImageCaptureScenario.Result result) {
                errors.add(exception);
            }

            @Override
            public void onFinished(MultiPageImageCaptureScenario.Result result) {
                finished.add(result);
            }
        });
        screen.captureView.setCaptureScenario(scenario);
        screen.startCamera();
        return scenario;
    }

    // The scenario's fragments sit in the container whose id is the capture view's id.
    // findFragmentById returns the current screen, or null if there is none.
    private static Fragment shown(CameraScreen screen) {
        return screen.activity.getSupportFragmentManager().findFragmentById(screen.captureView.getId());
    }

    private static void click(CameraScreen screen, int id) {
        // getView fails if the shown fragment is null or has no view yet; assertNotNull catches an
        // id missing from the layout.
        View view = shown(screen).getView().findViewById(id);
        assertNotNull(view);
        view.performClick();
        CameraScreen.idle();
    }
}
