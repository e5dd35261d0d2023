/*
 * Hands a capture request to whatever camera app handles it and copies the result into a file of
 * its own. onCreate picks the photo or video action from the "type" extra and starts it, and
 * onActivityResult saves the returned content and finishes with its path. When no camera app
 * exists, the capture is cancelled or saving fails, the activity finishes without setting a
 * result, so the caller gets RESULT_CANCELED.
 */
package com.belnoro.chat.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.lc.commonlib.App;
import com.lc.commonlib.FileUtils;
import com.lc.commonlib.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Takes a photo (extra "type" 257) or a video (258) with the device's camera app and returns the
 * saved file as extra "path"; returns nothing when the capture is cancelled.
 */
public class CameraActivity extends AppCompatActivity {
    private static final int CAPTURE = 1;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the first request is still pending and its result comes back to the new
        // instance, so a second capture is not launched.
        if (savedInstanceState != null) return;
        boolean video = getIntent().getIntExtra("type", 257) == 258;
        Intent capture = new Intent(video ? MediaStore.ACTION_VIDEO_CAPTURE : MediaStore.ACTION_IMAGE_CAPTURE);
        if (capture.resolveActivity(getPackageManager()) == null) {
            finish();
            return;
        }
        startActivityForResult(capture, CAPTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CAPTURE && resultCode == RESULT_OK && data != null) {
            try {
                File dir = FileUtils.createSDDir(App.getAppCtx(), "pic");
                File out;
                Uri uri = data.getData();
                // A content URI is copied in 8 KB chunks. Without one, the small bitmap the camera
                // app puts in the "data" extra is saved as a JPEG at quality 90.
                if (uri != null) {
                    String name = getIntent().getIntExtra("type", 257) == 258 ? ".mp4" : ".jpg";
                    // The name is the current time in milliseconds plus .mp4 for type 258 or .jpg
                    // otherwise, inside the folder createSDDir returned for "pic".
                    out = new File(dir, System.currentTimeMillis() + name);
                    try (InputStream in = getContentResolver().openInputStream(uri);
                         OutputStream os = new FileOutputStream(out)) {
                        byte[] buffer = new byte[8192];
                        int n;
                        while ((n = in.read(buffer)) > 0) os.write(buffer, 0, n);
                    }
                } else {
                    Bitmap bitmap = (Bitmap) data.getParcelableExtra("data");
                    if (bitmap == null) throw new IOException("no picture returned");
                    out = new File(dir, System.currentTimeMillis() + ".jpg");
                    try (OutputStream os = new FileOutputStream(out)) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
                    }
                }
                setResult(RESULT_OK, new Intent().putExtra("path", out.getAbsolutePath()));
            } catch (IOException e) {
                Logger.getInstance().error(CameraActivity.class, "capture", e);
            }
        }
        finish();
    }
}
