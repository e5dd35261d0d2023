/*
 * Runs the liveness capture step. onCreate loads the FRPRequestData passed in, builds the action
 * list, detector and result intent, then configures and starts the detector. The face callback
 * stores the best and next faces, their info strings and three start and three end frames in the
 * request data. When the detector reports success, the callback sends the data to the server
 * through LivenessTask and feeds the server outcome back via notifyResult. The detector's result
 * listener then closes the activity with 1281 when both liveness flags are true, or with 1282 and
 * the error code otherwise.
 */
package com.dalsabex.libproject.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.dalsabex.libproject.callback.FaceDetectCallback;
import com.dalsabex.libproject.callback.LivenessResultListener;
import com.dalsabex.libproject.liveness.LivenessDetector;
import com.dalsabex.libproject.bean.FRPRequestData;
import com.dalsabex.libproject.http.callback.VerifyCallback;
import com.dalsabex.libproject.http.task.LivenessTask;
import com.dalsabex.libproject.livelib.util.Logger;
import com.dalsabex.libproject.livelib.util.SoundPlayer;
import com.dalsabex.libproject.model.FrpApiModel;
import com.dalsabex.libproject.model.basebean.ApiBuilder;
import com.dalsabex.libproject.model.basebean.BaseResponseBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 活体采集
 */
public class FRPLiveCheckActivity extends BaseActivity {

    /**
     * Read from the launching intent, filled with captured images by the face callback, and copied
     * into every result by finishWithResult.
     */
    private FRPRequestData requestData;
    private LivenessDetector livenessDetector;
    /**
     * Action codes given to the detector through setActions, in the order they are added.
     */
    private ArrayList<Integer> detectActions;
    /**
     * One intent, created in initData, handed to startDetect and later filled and returned by
     * finishWithResult.
     */
    private Intent resultIntent;

    /**
     * Copies the sequence and ID fields into resultIntent and adds the error code and message only
     * when isError is true. It then sets the result and finishes. Needs initData to have run.
     */
    private void finishWithResult(int resultCode, String errorCode, String errorMsg, boolean isError) {
        resultIntent.putExtra("transactionUniqueID", requestData.getTransactionUniqueID());
        resultIntent.putExtra("idvSeqNumber1", requestData.getIdvSeqNum1());
        resultIntent.putExtra("frpSeqNum2", requestData.getFrpSeqNum2());
        resultIntent.putExtra("idvFID1", requestData.getIdvFID1());
        resultIntent.putExtra("frpFID2", requestData.getIdvFID2());
        if (isError) {
            resultIntent.putExtra("frpErrorCode", errorCode);
            resultIntent.putExtra("frpErrorMsg", errorMsg);
        }
        setResult(resultCode, resultIntent);
        finish();
    }

    /**
     * Fills live_start1..3 in the map's iteration order, not by key: the first entry visited goes
     * to slot 1, the second to slot 2, and any later one to slot 3. The caller gets here only with
     * exactly three entries, so each slot is written once.
     */
    private void saveLiveStartImages(HashMap<Integer, byte[]> livess_frames) {
        if (livess_frames != null) {
            int index = 1;
            for (Map.Entry<Integer, byte[]> entry : livess_frames.entrySet()) {
                byte[] image = entry.getValue();
                if (index == 1) {
                    Logger.error("TAG", "doDetectLivessStart1:" + entry.getKey());
                    requestData.setLive_start1(image);
                } else if (index == 2) {
                    Logger.error("TAG", "doDetectLivessStart2:" + entry.getKey());
                    requestData.setLive_start2(image);
                } else {
                    Logger.error("TAG", "doDetectLivessStart3:" + entry.getKey());
                    requestData.setLive_start3(image);
                }
                index++;
            }
        }
    }

    /**
     * Same slotting for the end frames: with three entries, the first, second and third visited
     * fill live_end1, live_end2 and live_end3.
     */
    private void saveLiveEndImages(HashMap<Integer, byte[]> livess_frames) {
        if (livess_frames != null) {
            int index = 1;
            for (Map.Entry<Integer, byte[]> entry : livess_frames.entrySet()) {
                byte[] image = entry.getValue();
                if (index == 1) {
                    requestData.setLive_end1(image);
                } else if (index == 2) {
                    requestData.setLive_end2(image);
                } else {
                    requestData.setLive_end3(image);
                }
                index++;
            }
        }
    }

    /**
     * Must run before startLiveDetection, which uses every field set here. The request data goes
     * on resultIntent before any result extras are added.
     */
    private void initData() {
        requestData = (FRPRequestData) getIntent().getSerializableExtra("FRPRequestData");
        detectActions = new ArrayList<>();
        detectActions.add(1005);
        detectActions.add(1000);
        detectActions.add(1001);
        detectActions.add(1004);
        livenessDetector = new LivenessDetector();
        resultIntent = new Intent();
        resultIntent.putExtra("FRPRequestData", requestData);
    }

    private void startLiveDetection() {
        // The two callbacks set here hold the only calls to finishWithResult.
        livenessDetector.setKey("MDQzOTA5bm9kZXZpY2Vjd2F1dGhvcml6ZZXn5+bn5+bq/+bg5efm4+f65ubn4Obg5Yjm5uvl5ubrkeXm5uvl5uai6+Xm5uvl5uTm6+Xm5uDm1efr5+vn6+er4Ofr5+vn6/vn5+bn4uTi").setFaceDetectCallback(new FaceDetectCallback() {
            @Override
            public void onDetectFinished(Context context, byte[] best_face, String best_info, byte[] nestFace, String nestInfo, byte[] delta_data, HashMap<Integer, byte[]> livess_frames_start, HashMap<Integer, byte[]> livess_frames_end, boolean livenessSuccess) {
                // Both faces must be non-empty arrays with non-empty info strings. Otherwise the
                // detector is told of a front-end failure (PJ011) and it is logged, without
                // finishing here.
                if (best_face != null && best_face.length != 0 && !TextUtils.isEmpty(best_info) && nestFace != null && nestFace.length != 0 && !TextUtils.isEmpty(nestInfo)) {
                    requestData.setBestInfo(best_info);
                    requestData.setNextInfo(nestInfo);
                    requestData.setBestface(best_face);
                    requestData.setNestface(nestFace);
                    // Any count other than three start and three end frames logs PJ022 and
                    // finishes with 1282 before any frame is stored.
                    if (livess_frames_start.size() != 3 || livess_frames_end.size() != 3) {
                        FrpApiModel.getInstance().sendLogMessage(ApiBuilder.build().param(requestData), "PJ022--Capture liveness Images Not Enough");
                        finishWithResult(1282, "PJ022", "Capture liveness Images Not Enough", true);
                        return;
                    }
                    saveLiveStartImages(livess_frames_start);
                    saveLiveEndImages(livess_frames_end);
                    // The server check runs only when the detector reported success. On success it
                    // notifies with 10, 1 and empty strings, and on failure with 9, 9 and the
                    // server's error.
                    if (livenessSuccess) {
                        new LivenessTask(context, requestData, new VerifyCallback() {
                            @Override
                            public void onSuccess(BaseResponseBean result) {
                                livenessDetector.notifyResult(getApplication(), 10, 1, "", "");
                            }

                            @Override
                            public void onFailure(String errorCode, String errorMsg) {
                                livenessDetector.notifyResult(getApplication(), 9, 9, errorCode, errorMsg);
                            }
                        }).start();
                    }
                } else {
                    livenessDetector.notifyResult(FRPLiveCheckActivity.this, 9, 9, "PJ011", "前端活体失败");
                    FrpApiModel.getInstance().sendLogMessage(ApiBuilder.build().param(requestData), "前端活体检测失败");
                }

            }
        });
        livenessDetector.setEnabled(true).setResultListener(new LivenessResultListener() {
            @Override
            public void onLivenessResult(boolean faceliveManual, boolean faceliveAuto, String errorCode, String errorMessage, int count, byte[] livessData, byte[] bestData, HashMap<Integer, byte[]> livessProto, HashMap<Integer, byte[]> livessProto_2) {
                // Released on both branches before finishing.
                SoundPlayer.getInstance().release();
                // Both flags must be true: true and false takes the 1282 branch with the
                // detector's error code.
                if (faceliveManual && faceliveAuto) {
                    finishWithResult(1281, "", errorMessage, false);
                } else {
                    finishWithResult(1282, errorCode, errorMessage, true);
                }
            }
        }).setActions(detectActions, 3, true, true, 2).startDetect(this, FRPIndexActivity.class, resultIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initData();
        startLiveDetection();
    }
}
