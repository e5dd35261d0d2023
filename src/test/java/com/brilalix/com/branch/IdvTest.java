/*
 * Runs the ID verification flow that the portal page starts with the startOCR bridge call inside
 * the main activity, using the stub server. The first test walks the intro, its tutorial video and
 * back, then the camera permission dialog and grant and the capture frame. It then simulates a
 * capture result, checks the preview, uploads to a TLS stub on port 443 and reads the JavaScript
 * reply given to the home web view. confirmAgainst skips the capture by seeding capturedBitmaps
 * and showing the preview directly. It swaps the upload route for a given reply and returns the
 * result code; both error tests expect "99" and a deleted picture file.
 */
package com.brilalix.com.branch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrodor.sdklibrary.view.IDVCaptureView;
import com.brilalix.com.R;
import com.brilalix.com.activity.MainActivity;
import com.brilalix.com.base.BaseApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import server.NetCoreRoutes;
import server.StubServer;

/** ID verification as the portal starts it: intro (its tutorial video, the camera permission), card capture with its frame, the captured picture shown and uploaded. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class IdvTest {

    @Test
    public void checkIdLeadsToCaptureWhoseCardIsShownForConfirmation() throws Exception {
        StubServer server = Screens.serve(); // the launch flow's certificate list pins the upload host too
        MainActivity main = Screens.main();
        MbkFragment home = (MbkFragment) main.getCurrentFragment();
        Screens.call(home.getWebView(), "startOCR", "{\"vssToken\":\"vt\",\"token\":\"t3\",\"language\":\"en\",\"title\":\"Verify your ID\"}");
        IdvCheckIdFragment intro = (IdvCheckIdFragment) main.getCurrentFragment();
        // The title passed in the startOCR JSON is shown on the intro.
        assertEquals("Verify your ID", ((TextView) intro.getView().findViewById(R.id.tvTitle)).getText().toString());

        Screens.tap(intro.getView().findViewById(R.id.tvPlay)); // the tutorial video, and back
        WebView video = main.getCurrentFragment().getView().findViewById(R.id.wbVideo);
        assertEquals(main.getString(R.string.idv_web_video_prod_url), shadowOf(video).getLastLoadedUrl());
        Screens.tap(main.getCurrentFragment().getView().findViewById(R.id.flBack));
        assertEquals(intro, main.getCurrentFragment());

        // start: the camera permission is explained, asked for and granted
        Screens.tap(intro.getView().findViewById(R.id.tvStart));
        Screens.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btnContinue));
        // The shadow only records the permission request. So the test grants CAMERA and delivers
        // the result to the activity itself, and the capture screen appears only after that.
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Screens.idle();
        IdvCaptureFragment capture = (IdvCaptureFragment) main.getCurrentFragment();
        IDVCaptureView camera = capture.getView().findViewById(R.id.cvCapture);
        // A global layout is dispatched by hand before the frame field is read, since the
        // assertion needs the frame sized.
        capture.getView().getViewTreeObserver().dispatchOnGlobalLayout();
        RectF frame = ReflectionHelpers.getField(capture.getView().findViewById(R.id.cpView), "frame");
        // 85.6 / 53.98 is about 1.586, so with 0.02 tolerance the frame ratio must fall between
        // about 1.566 and 1.606.
        assertEquals(85.6 / 53.98, frame.width() / frame.height(), 0.02); // an ID card lies landscape

        // the capture view reports a card, as its engine does after a capture
        IDVCaptureView.CaptureResult card = camera.new CaptureResult();
        // An 856 by 540 bitmap, about 1.585 wide per unit of height; the callback field's listener
        // is then invoked directly with it, and the preview must show that width.
        card.setFrontBitmap(Bitmap.createBitmap(856, 540, Bitmap.Config.ARGB_8888));
        ((IDVCaptureView.ResultListener) ReflectionHelpers.getField(camera, "callback")).onSuccess(card);
        Screens.idle();
        IdvShowPicFragment preview = (IdvShowPicFragment) main.getCurrentFragment();
        ImageView shown = preview.getView().findViewById(R.id.idvImage);
        assertEquals(856, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());

        // confirmed: the picture goes to the VSS host (https://upload.example, the hosts file's 127.0.0.1)
        // and the upload's file id goes back to the portal page
        StubServer vss = StubServer.startTls(443);
        try {
            Screens.tap(preview.getView().findViewById(R.id.tvConfirm));
            // Polls for up to 5000 ms until the last JavaScript evaluated in the home web view is
            // the common-result call.
            Screens.until(() -> String.valueOf(shadowOf(home.getWebView()).getLastEvaluatedJavascript()).startsWith("javascript:returnCommonResult("), 5000);
        } finally {
            vss.stop();
            server.stop();
        }
        String reply = shadowOf(home.getWebView()).getLastEvaluatedJavascript();
        // The JSON object is cut from the first '{' to the last '}' of the javascript: call.
        JSONObject result = JSON.parseObject(reply.substring(reply.indexOf('{'), reply.lastIndexOf('}') + 1));
        assertEquals("startOCR", result.getString("actionName"));
        // The file id, with its <EOL> markers removed, keys the bytes recorded by NetCoreRoutes.
        byte[] sent = NetCoreRoutes.UPLOADS.get(result.getJSONObject("data").getString("vssResult").replace("<EOL>", ""));
        // Bytes are signed, so 0xFF reads as -1 until masked with 0xff; the first two bytes must
        // be the JPEG start marker 0xFF 0xD8.
        assertTrue(reply, sent != null && (sent[0] & 0xff) == 0xff && (sent[1] & 0xff) == 0xd8); // the JPEG the page saved
    }

    @Test
    public void refusedUploadIsAnsweredAsAnErrorAndThePictureDeleted() throws Exception {
        // A 500 reply with body "busy".
        assertEquals("99", confirmAgainst(request -> StubServer.Response.text(500, "busy")));
    }

    @Test
    public void emptyUploadReplyIsAnsweredAsAnErrorAndThePictureDeleted() throws Exception {
        // A 200 reply with an empty body also counts as an error.
        assertEquals("99", confirmAgainst(request -> new StubServer.Response(200, "text/html", new byte[0])));
    }

    /** Confirms a captured card against a VSS host that answers with {@code reply}; returns the result code the page gets. */
    private static String confirmAgainst(StubServer.Route reply) throws Exception {
        StubServer server = Screens.serve();
        MainActivity main = Screens.main();
        MbkFragment home = (MbkFragment) main.getCurrentFragment();
        // Seeds the captured picture so the preview has something to show and upload without the
        // capture screen.
        com.brilalix.com.constants.AppConstants.capturedBitmaps.add(Bitmap.createBitmap(856, 540, Bitmap.Config.ARGB_8888));
        android.os.Bundle bundle = new android.os.Bundle();
        bundle.putString("token", "vt");
        main.showFragment("IDV_SHOW_PIC", bundle);
        Screens.idle();
        IdvShowPicFragment preview = (IdvShowPicFragment) main.getCurrentFragment();
        StubServer vss = StubServer.startTls(443);
        // Within the try, the stub's own /VSS/FileUpload context is removed from its underlying
        // HttpServer first, so the given reply is the one routed at that path.
        try {
            ((com.sun.net.httpserver.HttpServer) ReflectionHelpers.getField(vss, "http")).removeContext("/VSS/FileUpload");
            vss.route("/VSS/FileUpload", reply);
            Screens.tap(preview.getView().findViewById(R.id.tvConfirm));
            Screens.until(() -> String.valueOf(shadowOf(home.getWebView()).getLastEvaluatedJavascript()).startsWith("javascript:returnCommonResult("), 5000);
        } finally {
            vss.stop();
            server.stop();
        }
        // After the error, the preview's saved file must no longer exist on disk.
        assertTrue(!new java.io.File((String) ReflectionHelpers.getField(preview, "savedPath")).exists());
        String js = shadowOf(home.getWebView()).getLastEvaluatedJavascript();
        // Only data.resultCode is returned; the callers compare it with "99".
        return JSON.parseObject(js.substring(js.indexOf('{'), js.lastIndexOf('}') + 1)).getJSONObject("data").getString("resultCode");
    }
}
