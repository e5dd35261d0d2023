/*
 * Shows a capture view and an image, opening the camera in onResume and closing it in onPause so
 * it runs only while the activity is in the foreground. Tapping the image starts a capture, and a
 * successful result puts the capture's back bitmap into that same image.
 */
package com.alrodor.sdklibrary.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.alrodor.sdklibrary.R;
import com.alrodor.sdklibrary.bean.IDVError;
import com.alrodor.sdklibrary.view.IDVCaptureView;

public class IdvAccountActivity extends IdvBaseActivity {
    private IDVCaptureView captureView;
    private ImageView resultImage;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_idv_account);
        captureView = findViewById(R.id.idView);
        resultImage = findViewById(R.id.ivResult);
        captureView.setCallback(new CaptureCallback());
        resultImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                captureView.startCapture();
            }
        });
    }

    /**
     * onFailure is empty, so a failed capture leaves the previous image on screen and reports
     * nothing.
     */
    private class CaptureCallback implements IDVCaptureView.ResultListener{
        @Override
        public void onSuccess(IDVCaptureView.CaptureResult result) {
            resultImage.setImageBitmap(result.getBackBitmap());
        }

        @Override
        public void onFailure(IDVError e) {
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        captureView.closeCamera();
    }
    @Override
    protected void onResume() {
        super.onResume();
        captureView.openCamera();
    }
    /**
     * bindViews, bindListeners and initData stay empty because onCreate already finds the views
     * and wires the callbacks.
     */
    @Override
    public void bindViews() {

    }

    @Override
    public void bindListeners() {

    }

    @Override
    public void initData() {

    }

}
