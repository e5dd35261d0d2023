package com.brilalix.com.branch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrodor.sdklibrary.view.IDVCaptureView;
import com.brilalix.com.R;
import com.brilalix.com.activity.MainActivity;
import com.brilalix.com.base.BaseApplication;
import com.brilalix.com.widget.idvview.IDVCaptureFrameView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** ID verification as the portal starts it: intro, card capture with its frame, the captured picture shown. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class IdvTest {

    @Test
    public void checkIdLeadsToCaptureWhoseCardIsShownForConfirmation() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity main = Screens.main();
        MbkFragment home = (MbkFragment) main.getCurrentFragment();
        Screens.call(home.getWebView(), "startOCR", "{\"vssToken\":\"vt\",\"token\":\"t3\",\"language\":\"en\",\"title\":\"Verify your ID\"}");
        IdvCheckIdFragment intro = (IdvCheckIdFragment) main.getCurrentFragment();
        assertEquals("Verify your ID", ((TextView) intro.getView().findViewById(R.id.tvTitle)).getText().toString());

        intro.getView().findViewById(R.id.tvStart).performClick();
        Screens.idle();
        IdvCaptureFragment capture = (IdvCaptureFragment) main.getCurrentFragment();
        IDVCaptureView camera = capture.getView().findViewById(R.id.cvCapture);
        capture.getView().getViewTreeObserver().dispatchOnGlobalLayout();
        RectF frame = ((IDVCaptureFrameView) capture.getView().findViewById(R.id.cpView)).getCaptureFrame();
        assertEquals(85.6 / 53.98, frame.width() / frame.height(), 0.02); // an ID card lies landscape

        // the capture view reports a card, as its engine does after a capture
        IDVCaptureView.CaptureResult card = camera.new CaptureResult();
        card.setFrontBitmap(Bitmap.createBitmap(856, 540, Bitmap.Config.ARGB_8888));
        ((IDVCaptureView.ResultListener) ReflectionHelpers.getField(camera, "callback")).onSuccess(card);
        Screens.idle();
        IdvShowPicFragment preview = (IdvShowPicFragment) main.getCurrentFragment();
        ImageView shown = preview.getView().findViewById(R.id.idvImage);
        assertEquals(856, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
        assertTrue(preview.getView().findViewById(R.id.tvConfirm).isShown());
    }
}
