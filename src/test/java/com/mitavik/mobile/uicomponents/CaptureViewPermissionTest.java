/*
 * Checks the capture view's camera-permission flow under Robolectric. With the camera permission
 * denied, starting the camera leaves a tip in the view's message text and a settings dialog on
 * screen. Once the permission is granted, clicking the tip asks again and, after the answer, hides
 * the tip. Robolectric records a permission request but delivers no result, so
 * answerPermissionRequest answers each request by hand.
 */
package com.mitavik.mobile.uicomponents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.mitavik.mobile.testing.CameraScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CaptureViewPermissionTest {

    @Test
    public void deniedCameraPermissionShowsTipAndGrantingFromTipOpensCamera() {
        CameraScreen screen = new CameraScreen();
        // Denying at the application shadow makes permission checks report the camera as not
        // granted, so startCamera has to request it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        FragmentActivity activity = screen.activity;

        screen.captureView.startCamera();
        CameraScreen.idle();
        // The idle call above lets the start run and record its request before it is answered; a
        // denied answer is what brings up the tip and the dialog checked below.
        answerPermissionRequest(activity, PackageManager.PERMISSION_DENIED);

        TextView message = screen.captureView.findViewById(R.id.uic_capture_view_message);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertTrue(message.getText().toString().startsWith(activity.getString(R.string.uic_camera_need_permission_tip_title)));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(activity.getString(R.string.uic_camera_dialog_permission_settings_message),
                shadowOf(dialog).getMessage().toString());

        // Granting before the click makes the permission check agree with the granted answer given
        // to the second request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        message.performClick();
        CameraScreen.idle();
        answerPermissionRequest(activity, PackageManager.PERMISSION_GRANTED);

        // The camera starts: the tip goes away.
        assertEquals(View.GONE, message.getVisibility());
    }

    /**
     * Takes the last request the activity recorded, fails if there is none or its first permission
     * is not the camera, answers it through the activity's own onRequestPermissionsResult, then
     * idles so the view can react.
     */
    private static void answerPermissionRequest(FragmentActivity activity, int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertNotNull(request);
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        // One result per requested permission, all the same: a request for two permissions is
        // answered with {result, result}.
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, result);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        CameraScreen.idle();
    }
}
