/*
 * A stand-in for the face-liveness detector SDK, a licensed engine that no registry serves.
 * Written from its callers in com.dalsabex.libproject (FRPLiveCheckActivity, EventReporter), not
 * from the engine. It checks its licence key when detection starts: no key is valid for this
 * stand-in and none is made, so startDetect always ends in the licence refusal (result 720).
 * Behind that check it works on the camera frames it is given (NV21 preview frames, onFrame):
 * a frame with enough contrast holds a face, a change between face frames completes the current
 * action; it keeps the start and end frames and the sharpest faces (as grey PGM images), reports
 * them through the FaceDetectCallback, shows the outcome screens and passes the user's answer to
 * the LivenessResultListener.
 */
package com.dalsabex.libproject.liveness;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import com.dalsabex.libproject.activity.FRPResultActivity;
import com.dalsabex.libproject.activity.FRPServerActivity;
import com.dalsabex.libproject.callback.FaceDetectCallback;
import com.dalsabex.libproject.callback.LivenessResultListener;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class LivenessDetector {

    /** Outcome reported by the result screens (EventReporter). */
    public interface EventListener {
        void onEvent(boolean passedManual, boolean passedAuto, String errorCode, String errorMessage, int eventType,
                     String extraFirst, String extraSecond, String extraThird, String extraFourth);
    }

    public static EventListener eventListener;
    public static String reportExtraFirst;
    public static String reportExtraSecond;
    public static String reportExtraThird;
    public static String reportExtraFourth;

    static final int RESULT_NO_FACE = 700;
    static final int RESULT_TIMEOUT = 703;
    static final int RESULT_LICENCE = 720;
    /** Luma standard deviation below which a frame holds no face (a blank or covered camera). */
    static final double FACE_CONTRAST = 12;
    /** Mean luma change between face frames that completes an action. */
    static final double ACTION_MOTION = 8;
    static final int ACTION_TIMEOUT_FRAMES = 60;
    static final int NO_FACE_FRAMES = 30;

    private final Handler main = new Handler(Looper.getMainLooper());
    private String key;
    private boolean enabled;
    private FaceDetectCallback faceDetectCallback;
    private LivenessResultListener resultListener;
    private List<Integer> actions = new ArrayList<>();
    private int stageFrames;
    private boolean keepStartFrames;
    private boolean keepEndFrames;
    private int bestFaceCount;

    private Activity activity;
    private Intent data;
    private Camera camera;
    private boolean finished;
    private int frameIndex;
    private int actionIndex;
    private int framesInAction;
    private int framesWithoutFace;
    private byte[] previousLuma;
    private final ByteArrayOutputStream motions = new ByteArrayOutputStream();
    private final HashMap<Integer, byte[]> startFrames = new LinkedHashMap<>();
    private final LinkedHashMap<Integer, byte[]> recentFrames = new LinkedHashMap<>();
    private final List<double[]> bestFaces = new ArrayList<>();      // {contrast, brightness, frame}
    private final List<byte[]> bestImages = new ArrayList<>();

    public LivenessDetector setKey(String key) {
        this.key = key;
        return this;
    }

    public LivenessDetector setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public LivenessDetector setFaceDetectCallback(FaceDetectCallback callback) {
        this.faceDetectCallback = callback;
        return this;
    }

    public LivenessDetector setResultListener(LivenessResultListener listener) {
        this.resultListener = listener;
        return this;
    }

    /**
     * @param actions       action codes, done in this order
     * @param stageFrames   frames kept from the start and from the end of the capture
     * @param startFrames   whether the start frames are kept
     * @param endFrames     whether the end frames are kept
     * @param bestFaceCount how many of the sharpest faces are kept (best, then next)
     */
    public LivenessDetector setActions(List<Integer> actions, int stageFrames, boolean startFrames, boolean endFrames,
                                       int bestFaceCount) {
        this.actions = new ArrayList<>(actions);
        this.stageFrames = stageFrames;
        this.keepStartFrames = startFrames;
        this.keepEndFrames = endFrames;
        this.bestFaceCount = bestFaceCount;
        return this;
    }

    /**
     * Starts detection for activity; data (the request) goes to the outcome screens. The host's start
     * screen is not reopened by this stand-in, which shows no screen of its own while detecting.
     */
    public void startDetect(Activity activity, Class<?> startScreen, Intent data) {
        if (!enabled) {
            return;
        }
        this.activity = activity;
        this.data = data;
        eventListener = new EventListener() {
            @Override
            public void onEvent(boolean passedManual, boolean passedAuto, String errorCode, String errorMessage,
                                int eventType, String extraFirst, String extraSecond, String extraThird,
                                String extraFourth) {
                resultListener.onLivenessResult(passedManual, passedAuto, errorCode, errorMessage, actionIndex,
                        motions.toByteArray(), bestImages.isEmpty() ? null : bestImages.get(0),
                        new HashMap<>(startFrames), new HashMap<>(recentFrames));
            }
        };
        if (!licensed(key)) {
            showFrontResult(RESULT_LICENCE);
            return;
        }
        openCamera();
    }

    /** No key is valid for this stand-in. */
    private static boolean licensed(String key) {
        return false;
    }

    private void openCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                camera = Camera.open(id);
            }
        }
        if (camera == null) {
            camera = Camera.open();
        }
        final Camera.Size size = camera.getParameters().getPreviewSize();
        camera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] frame, Camera c) {
                onFrame(frame, size.width, size.height);
            }
        });
        camera.startPreview();
    }

    /** One NV21 camera frame. */
    public void onFrame(byte[] nv21, int width, int height) {
        if (finished) {
            return;
        }
        frameIndex++;
        byte[] luma = new byte[width * height];
        System.arraycopy(nv21, 0, luma, 0, luma.length);
        double brightness = mean(luma);
        double contrast = deviation(luma, brightness);
        if (contrast < FACE_CONTRAST) {
            previousLuma = null;
            if (++framesWithoutFace >= NO_FACE_FRAMES) {
                stop();
                showFrontResult(RESULT_NO_FACE);
            }
            return;
        }
        framesWithoutFace = 0;
        byte[] image = image(luma, width, height);
        keepIfSharp(contrast, brightness, image);
        if (keepStartFrames && startFrames.size() < stageFrames) {
            startFrames.put(frameIndex, image);
        }
        if (keepEndFrames) {
            recentFrames.put(frameIndex, image);
            if (recentFrames.size() > stageFrames) {
                recentFrames.remove(recentFrames.keySet().iterator().next());
            }
        }
        double motion = previousLuma == null ? 0 : meanChange(previousLuma, luma);
        previousLuma = luma;
        if (motion >= ACTION_MOTION) {
            motions.write((int) Math.min(255, motion));
            actionIndex++;
            framesInAction = 0;
            if (actionIndex == actions.size()) {
                finish(true);
            }
        } else if (++framesInAction >= ACTION_TIMEOUT_FRAMES) {
            finish(false);
            showFrontResult(RESULT_TIMEOUT);
        }
    }

    private void finish(boolean livenessSuccess) {
        stop();
        byte[] best = bestImages.size() > 0 ? bestImages.get(0) : null;
        byte[] next = bestImages.size() > 1 ? bestImages.get(1) : null;
        faceDetectCallback.onDetectFinished(activity, best, info(0), next, info(1), motions.toByteArray(),
                new HashMap<>(startFrames), new HashMap<>(recentFrames), livenessSuccess);
    }

    private void stop() {
        finished = true;
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }

    /**
     * The server's answer to the upload: type 10 with code 1 is a pass, anything else a failure
     * with errorCode and message. May be called from any thread.
     */
    public void notifyResult(Context context, final int type, final int code, final String errorCode,
                             final String message) {
        main.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = outcomeIntent(FRPServerActivity.class);
                intent.putExtra(FRPServerActivity.RESULT_TYPE_EXTRA, type == 10 && code == 1);
                intent.putExtra("code", errorCode);
                intent.putExtra("msg", message);
                activity.startActivity(intent);
            }
        });
    }

    private void showFrontResult(int resultType) {
        Intent intent = outcomeIntent(FRPResultActivity.class);
        intent.putExtra(FRPResultActivity.RESULT_TYPE_EXTRA, resultType);
        activity.startActivity(intent);
    }

    private Intent outcomeIntent(Class<?> screen) {
        Intent intent = new Intent(activity, screen);
        if (data != null && data.getExtras() != null) {
            intent.putExtras(data.getExtras());
        }
        return intent;
    }

    private void keepIfSharp(double contrast, double brightness, byte[] image) {
        int at = 0;
        while (at < bestFaces.size() && bestFaces.get(at)[0] >= contrast) {
            at++;
        }
        if (at < bestFaceCount) {
            bestFaces.add(at, new double[]{contrast, brightness, frameIndex});
            bestImages.add(at, image);
            if (bestFaces.size() > bestFaceCount) {
                bestFaces.remove(bestFaceCount);
                bestImages.remove(bestFaceCount);
            }
        }
    }

    private String info(int rank) {
        if (rank >= bestFaces.size()) {
            return null;
        }
        double[] face = bestFaces.get(rank);
        return String.format(java.util.Locale.ROOT, "{\"frame\":%d,\"contrast\":%.1f,\"brightness\":%.1f}",
                (int) face[2], face[0], face[1]);
    }

    /** The frame's grey image as a binary PGM (the luma plane under a short header). */
    private static byte[] image(byte[] luma, int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] header = ("P5\n" + width + " " + height + "\n255\n").getBytes(StandardCharsets.US_ASCII);
        out.write(header, 0, header.length);
        out.write(luma, 0, luma.length);
        return out.toByteArray();
    }

    private static double mean(byte[] luma) {
        long sum = 0;
        for (byte b : luma) {
            sum += b & 0xff;
        }
        return (double) sum / luma.length;
    }

    private static double deviation(byte[] luma, double mean) {
        double sum = 0;
        for (byte b : luma) {
            double d = (b & 0xff) - mean;
            sum += d * d;
        }
        return Math.sqrt(sum / luma.length);
    }

    private static double meanChange(byte[] before, byte[] after) {
        long sum = 0;
        for (int i = 0; i < after.length; i++) {
            sum += Math.abs((after[i] & 0xff) - (before[i] & 0xff));
        }
        return (double) sum / after.length;
    }
}
