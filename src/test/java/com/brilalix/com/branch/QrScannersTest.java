/*
 * Exercises the portal's four scanner pages, each opened by a bridge action from the home or MBA
 * page. Each is fed through the album path. The picker is answered with a content URI whose
 * metadata comes from the Album provider, and whose bytes come from a stream the shadow resolver
 * serves from a PNG in the cache. The scanners' outcomes are read as "key=value" events recorded
 * from the app's event bus. Refused codes show up as the dialog on top, and the confirm button
 * clears it before the next pick.
 */
package com.brilalix.com.branch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.OpenableColumns;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.widget.TextView;

import com.brilalix.com.R;
import com.brilalix.com.activity.MainActivity;
import com.brilalix.com.base.BaseApplication;
import com.brilalix.com.utils.zxing.view.ViewfinderView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/** The portal's four QR scanners, each fed a picture from the album as the picker returns it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class QrScannersTest {
    private MainActivity main;
    private MbkFragment home;
    /**
     * The events list is registered on the bus before any scan, so it holds every event posted
     * during the test.
     */
    private java.util.List<String> events;

    @Before
    public void setUp() throws Exception {
        // Camera and read-storage permissions are granted up front, so no scanner stops to ask for
        // them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        // Registers Album under its authority, so queries for the pictures' content URIs reach it.
        Robolectric.setupContentProvider(Album.class, Album.AUTHORITY);
        main = Screens.main();
        home = (MbkFragment) main.getCurrentFragment();
        events = Screens.events();
    }

    /** A PNG in the album; with text, a QR code of it, else a plain grey picture. */
    private Uri picture(String text) throws Exception {
        // A 300 by 300 picture, the same size the QR code is encoded at, so every module maps to
        // pixels.
        Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.LTGRAY);
        if (text != null) {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
            for (int y = 0; y < 300; y++)
                for (int x = 0; x < 300; x++) bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
        }
        // nanoTime gives each picture its own file name, so URIs and stream suppliers registered
        // in one test do not collide.
        File file = new File(main.getCacheDir(), System.nanoTime() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The URI's last segment is the file's name, which is how Album finds the file in the
        // cache directory.
        Uri uri = Uri.parse("content://" + Album.AUTHORITY + "/" + file.getName());
        // The bytes are served by the shadow resolver from the cached file, opened anew each time
        // the supplier is called.
        shadowOf(main.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new java.io.FileInputStream(file);
            } catch (java.io.FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
        return uri;
    }

    /** The album app's provider, as the picker hands out its pictures: content URIs with a display name and file path (the bytes are served by the resolver). */
    public static class Album extends ContentProvider {
        static final String AUTHORITY = "com.example.album";

        /**
         * Maps a content URI back to the cached file named by its last path segment.
         */
        private File file(Uri uri) {
            return new File(getContext().getCacheDir(), uri.getLastPathSegment());
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
            // Columns a picker's provider offers: display name, size, and a _data file path.
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE, "_data"});
            // One row per query, whatever the projection or selection: name, current length and
            // absolute path of the picture.
            cursor.addRow(new Object[]{uri.getLastPathSegment(), file(uri).length(), file(uri).getAbsolutePath()});
            return cursor;
        }
        @Override public String getType(Uri uri) { return "image/png"; }
        /**
         * The album is read-only: inserts, deletes and updates change nothing.
         */
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The album button opens the picker; the picker returns the picture. */
    private void pick(Uri picture) throws Exception {
        // Scanner pages that implement the viewfinder's album listener have no ivAlbum control, so
        // their album action is called directly.
        if (main.getCurrentFragment() instanceof ViewfinderView.AlbumClickListener) {
            ((ViewfinderView.AlbumClickListener) main.getCurrentFragment()).onAlbumClick(); // the viewfinder's album corner
        } else {
            Screens.tap(main.getCurrentFragment().getView().findViewById(R.id.ivAlbum));
        }
        // The album action must have started an activity for result; its intent is needed to route
        // the answer back.
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        // RESULT_OK with the picture's URI as data is how the picker's return looks to the page.
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picture));
        Screens.idle();
    }


    @Test
    public void scannerReadsAQrPictureAndRefusesAPlainOne() throws Exception {
        Screens.call(home.getWebView(), "scanQRCode", "{\"token\":\"q1\"}");
        assertTrue(main.getCurrentFragment() instanceof ScanQrCodeFragment);
        // A camera with a flash is added before the flash control is tapped, so the torch has a
        // camera to turn on.
        CameraManager cameras = main.getSystemService(CameraManager.class);
        CameraCharacteristics withFlash = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(withFlash).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(cameras).addCamera("0", withFlash);
        Screens.tap(main.getCurrentFragment().getView().findViewById(R.id.ivFlash));
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        // A plain grey picture has no code, so the page raises a refusal dialog and stays open.
        pick(picture(null));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // A readable code returns to the home page and passes the decoded text on through the
        // event bus.
        pick(picture("https://pay.example/qr?id=42"));
        assertTrue(main.getCurrentFragment() instanceof MbkFragment);
        assertTrue(events.toString(), events.contains("key_call_handle_result_in_scanqrcode=https://pay.example/qr?id=42"));
        assertFalse(shadowOf(cameras).getTorchMode("0")); // the torch goes off with the page
    }

    @Test
    public void fpsScannerPassesOnlyEmvPayloads() throws Exception {
        Screens.call(home.getWebView(), "scanFPSQRCode", "{\"token\":\"f1\",\"language\":\"en\"}");
        assertTrue(main.getCurrentFragment() instanceof FpsQrCodeFragment);
        // An ordinary URL is not a payment code, so the FPS scanner refuses it with a dialog.
        pick(picture("https://not.a.payment/code"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Screens.press(R.id.btnConfirm);
        String payload = "000201010211520400005303344540510.005802HK5906Stores6002HK6304ABCD";
        pick(picture(payload));
        // The accepted payload is posted unchanged under key_call_scan_result_js.
        assertTrue(events.toString(), events.contains("key_call_scan_result_js=" + payload));
        // llCollection leaves the scan for the portal's own QR code page through an FPS action
        // event.
        Screens.tap(main.getCurrentFragment().getView().findViewById(R.id.llCollection));
        assertTrue(events.toString(), events.contains("key_call_fps_js=callAbkAction('qrcode/myQRCode')"));
    }

    @Test
    public void atmScannerChecksTheCodeAgainstThePortalsPattern() throws Exception {
        // The escaped checkRegex becomes the pattern ATM\d{6}: "SHOP123456" fails it and
        // "ATM123456" matches. checkErrorMsg is the refusal text, and actionUrl is the target of
        // the manual entry control.
        Screens.call(home.getWebView(), "scanQRCode", "{\"token\":\"a1\",\"type\":\"ATM\",\"title\":\"Cardless withdrawal\","
                + "\"checkRegex\":\"ATM\\\\d{6}\",\"checkErrorMsg\":\"Not an ATM code\",\"hasPhotoAlbum\":\"Y\","
                + "\"actionText\":\"Enter the code\",\"actionUrl\":\"atm/enterCode\"}");
        assertTrue(main.getCurrentFragment() instanceof ScanFragment);
        pick(picture("SHOP123456"));
        // The portal's own error text is shown in the dialog's message view.
        assertEquals("Not an ATM code", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvMessage)).getText().toString());
        Screens.press(R.id.btnConfirm);
        pick(picture("ATM123456"));
        assertTrue(events.toString(), events.contains("key_qr_check_success_js=ATM123456"));
        // rlRefNoPage posts the portal's actionUrl instead of a scan result.
        Screens.tap(main.getCurrentFragment().getView().findViewById(R.id.rlRefNoPage));
        assertTrue(events.toString(), events.contains("key_call_qr_action_js=atm/enterCode"));
    }

    @Test
    public void orderScannerHandsTheReferenceToThePage() throws Exception {
        // Type 0 opens the MBA page, which is the page that sends the EQR scan request.
        Screens.call(home.getWebView(), "callAppMotion", "{\"type\":\"0\",\"aosUrl\":\"http://127.0.0.1/order.html\"}");
        MbaFragment mba = (MbaFragment) main.getCurrentFragment();
        Screens.call((android.webkit.WebView) mba.getView().findViewById(R.id.wvMBA), "scanQRCode", "{\"token\":\"e1\",\"type\":\"EQR\"}");
        QrCodeScanFragment scanner = (QrCodeScanFragment) main.getCurrentFragment();
        // The decoder's success callback is called directly with the text, and with no image; no
        // picture is picked here.
        scanner.onAnalyzeSuccess(null, "EQR-2026-0042"); // as the camera's decoder reports a read
        Screens.idle();
        // The last event carries a JSON result that pairs the scanned reference with the request's
        // token e1.
        assertTrue(events.toString(), events.get(events.size() - 1).startsWith("key_call_handle_scan_refNo_result=")
                && events.get(events.size() - 1).contains("\"scanResult\":\"EQR-2026-0042\"") && events.get(events.size() - 1).contains("\"token\":\"e1\""));
        Screens.tap(scanner.getView().findViewById(R.id.rlRefNoPage));
        // The reference-number control hands the MBA page a call to its branch reference page.
        assertEquals("key_call_load_mba_js_in_mba=callMbaPage('toBranchRefNoPage')", events.get(events.size() - 1));
    }
}
