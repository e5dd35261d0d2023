/*
 * Captures a one-time passcode, optionally by scanning a QR code. The camera preview is built only
 * when verifying with otpTransactionUI set. The first non-empty QR value it decodes goes to
 * processOtp, and an empty one fails. Otherwise processOtp runs at capture start with a null
 * value. The camera starts only once both the runtime permission path has set cameraRequested and
 * the preview surface reports it is ready. The flags cameraRequested, surfaceReady and
 * cameraStarted let either event come first without starting twice. processOtp merges the
 * OtpAuthenticator bundle into the result and then completes or authenticates. The torch is
 * switched through a Camera read out of CameraSource by reflection.
 */
package com.qualevik.sdk.authenticator.capture;

import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.qualevik.sdk.authenticator.R;
import com.qualevik.sdk.authenticator.otp.OtpAuthenticator;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;
import java.lang.reflect.Field;

public class QrScanFragment extends CaptureFragment {


    protected BarcodeDetector barcodeDetector;
    protected CameraSource cameraSource;
    protected SurfaceView cameraView;
    protected ImageButton flashButton;
    protected boolean flashOn;
    /**
     * Set once camera permission is known to be granted; read by the surface callback to decide
     * whether to start.
     */
    protected boolean cameraRequested = false;
    /**
     * Guards against starting the source twice; cleared whenever the surface is destroyed or the
     * source released.
     */
    private boolean cameraStarted = false;
    private boolean surfaceReady = false;
    private Delay delay = Delay.DEFAULT;
    /**
     * Null means permission has not yet been asked in this fragment.
     */
    private ExplicitPermission permission = null;

    // reads the Camera held privately by the CameraSource
    protected static Camera getCamera(CameraSource source) {
        // Only the first declared field of type Camera is tried: the break ends the loop whether
        // it held a camera or not. The result is null when no such field exists or the camera is
        // not open yet.
        Field [] declaredFields = CameraSource.class.getDeclaredFields();
        Camera camera = null;
        for (Field field: declaredFields) {
            if (field.getType() == Camera.class) {
                field.setAccessible(true);
                try {
                    camera = (Camera) field.get(source);
                    if (camera != null) {
                        return camera;
                    }
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                break;
            }
        }
        return camera;
    }

    private boolean allGranted(int[] grantResults) {
        // An empty grant array, as when the request is interrupted, counts as not granted.
        if (grantResults.length < 1) {
            return false;
        }

        for (int grant : grantResults) {
            if (grant != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public Delay getDelay() {
        return delay;
    }

    protected View createScanView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.daon_ootp_qr_scan, container, false);

        // The flash controls are hidden on devices without a flash feature.
        if (!getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            LinearLayout flashBar = view.findViewById(R.id.flash_bar);
            flashBar.setVisibility(View.GONE);
        }

        cameraView = (SurfaceView) view.findViewById(R.id.camera_view);
        cameraView.setZOrderMediaOverlay(true);

        barcodeDetector =
                new BarcodeDetector.Builder(getContext())
                        .setBarcodeFormats(Barcode.QR_CODE)
                        .build();



        // An unusable detector yields a toast and a null view; cameraSource then stays null, so
        // onDestroyView releases the detector directly.
        if (!barcodeDetector.isOperational()) {
            Toast.makeText(getActivity().getApplicationContext(), "Sorry, the detector could not be set up!",
                    Toast.LENGTH_LONG).show();
            return null;
        }

        // Requests the back camera at 24 fps with autofocus and a 1920x1024 preview; CameraSource
        // chooses the nearest sizes the device supports.
        cameraSource = new CameraSource.Builder(getContext(), barcodeDetector)
                .setFacing(CameraSource.CAMERA_FACING_BACK)
                .setRequestedFps(24.0f)
                .setAutoFocusEnabled(true)
                .setRequestedPreviewSize(1920, 1024)
                .build();

        cameraView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // If permission arrived first, the camera starts here; if the surface comes first,
                // the later startCamera call from the permission path finds surfaceReady true.
                surfaceReady = true;
                if (cameraRequested) {
                    startCamera();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                surfaceReady = false;
                // Stopping and clearing cameraStarted lets a later surfaceCreated start the source
                // again.
                cameraSource.stop();
                cameraStarted = false;
            }
        });

        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {

            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {

                final SparseArray<Barcode> barCodes = detections.getDetectedItems();

                // Only the first detected code is used. An empty value fails with 2001, while a
                // readable one releases the detector so no further detections arrive before
                // processOtp runs.
                if (barCodes.size() > 0) {
                    Barcode code = barCodes.valueAt(0);
                    if (code.displayValue == null || code.displayValue.isEmpty()) {
                        failWithDelay(2001, getString(R.string.qr_code_empty), getDelay());
                    } else {
                        barcodeDetector.release();
                        onScanResult(code.displayValue);
                    }
                }
            }
        });

        flashButton = view.findViewById(R.id.flash_button);
        flashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (flashOn) {
                    turnOffFlash();
                } else {
                    flashButton.setImageResource(R.drawable.flashlight_on);
                    turnOnFlash();
                }
            }
        });

        return view;

    }

    public void setDelay(Delay delay) {
        this.delay = delay;
    }

    /**
     * Shows the error, then fails with the given code after the parent's DEFAULT_DELAY_MS.
     */
    protected void onScanFailure(Exception exception, int type, int code) {
        showErrorDelayed(exception, type);
        failAfterDelay(code, exception.getLocalizedMessage(), DEFAULT_DELAY_MS);
    }

    protected void onScanResult(String otp) {
        processOtp(otp);
    }

    protected void startCamera() {
        // Does nothing until both the permission path and the surface are ready, and only once per
        // start.
        if (!cameraStarted && surfaceReady) {
            try {
                cameraSource.start(cameraView.getHolder());
                cameraStarted = true;
            } catch (IOException ie) {
                Log.e("DAON", getString(R.string.qr_camera_start_failure), ie);
                // A camera that cannot open fails the capture with code 1.
                failWithDelay(1, getString(R.string.qr_camera_start_failure), getDelay());
            }
        }
    }

    protected void processOtp(String otp) {
        OtpAuthenticator ootpProvider = new OtpAuthenticator();

        Bundle result = null;
        try {
            // Registration generates a fresh OTP without the scanned value; verification passes
            // the scanned text, or null when no scan UI was shown.
            if (isRegistration()) {
                result = ootpProvider.generate(getContext(), getAuthenticatorId(), getExtensions());
            } else {
                result = ootpProvider.generateWithAlgorithm(getContext(), getAuthenticatorId(), getExtensions(), otp);
            }
            getResult().putAll(result);

        } catch (Exception exception) {
            // Verification failures use 2001 and the verify message, enrolment failures 2002 and
            // the enrol message.
            int failText = !isRegistration() ? R.string.ootp_verify_failed : R.string.ootp_enroll_failed;
            int failCode = !isRegistration() ? 2001 : 2002;
            onScanFailure(exception, failText, failCode);
            return;
        }

        // With the scan UI the capture completes after the delay; without it authentication runs
        // immediately with code 0.
        if (getBooleanExtension("otpTransactionUI", false)) {
            completeDelayed(getDelay());
        } else {
            authenticateNow(0);
        }
    }



    protected void turnOnFlash() {
        try {
            // A null camera makes getParameters throw, which the catch logs; the icon and flashOn
            // are updated all the same.
            Camera camera = getCamera(cameraSource);
            Camera.Parameters p = camera.getParameters();
            p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            camera.setParameters(p);
        } catch(Exception e) {
            // camera unavailable
            Log.e("DAON", e.getMessage());
            e.printStackTrace();
        }
        flashButton.setImageResource(R.drawable.flashlight_on);
        flashOn = true;
    }

    protected void turnOffFlash() {
        try {
            Camera camera = getCamera(cameraSource);
            Camera.Parameters p = camera.getParameters();
            p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(p);
        } catch(Exception e) {
            // camera unavailable
            Log.e("DAON", e.getMessage());
            e.printStackTrace();
        }
        flashButton.setImageResource(R.drawable.flashlight_off);
        flashOn = false;
    }


    @Override
    public void onCaptureStart() {

        // Permission is requested only once: when requestPermission returns true the camera starts
        // at once, otherwise the outcome arrives in onRequestPermissionsResult with code 44.
        if (!isRegistration() && getBooleanExtension("otpTransactionUI", false)) {
            if (permission == null) {
                if (requestPermission("android.permission.CAMERA", 44)) {
                    cameraRequested = true;
                    startCamera();
                }
            } else if (permission != ExplicitPermission.GRANTED) {
                failWithDelay(1, getString(R.string.qr_camera_permission_denied), getDelay());
            }
        } else {
            // Without the scan UI no camera is used and the OTP is processed at capture start.
            processOtp(null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Uses the same condition as onCaptureStart, so the scan view exists exactly when the
        // camera path runs; managed screens otherwise get the silent layout, and others no view.
        if (!isRegistration() && getBooleanExtension("otpTransactionUI", false)) {
            return createScanView(inflater, container, savedInstanceState);
        }
        if (isManaged()) {
            return inflater.inflate(R.layout.daon_silent, container, false);
        }
        return null;
    }

    @Override
    public void onDestroyView() {
        // Releasing the camera source also releases its detector.
        if (cameraSource != null) {
            cameraSource.release();
            cameraStarted = false;
        } else if (barcodeDetector != null) {
            barcodeDetector.release();
        }
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // The torch is switched off when the fragment pauses so it does not stay lit.
        if (flashOn) {
            turnOffFlash();
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            // Code 44 matches the request made in onCaptureStart; a grant sets the same flag the
            // surface callback checks before starting the camera.
            case 44:
                if (allGranted(grantResults)) {
                    this.permission = ExplicitPermission.GRANTED;
                    cameraRequested = true;
                    startCamera();
                } else {
                    this.permission = ExplicitPermission.DENIED;
                    failWithDelay(1, getString(R.string.qr_camera_permission_denied), getDelay());
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        }
    }
}
