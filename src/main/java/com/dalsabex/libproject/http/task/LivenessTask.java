/*
 * Sends the calls one at a time through FrpApiModel, with this object as each call's
 * ResultCallback. onSuccess identifies the step that answered by its command number and starts the
 * next, so each step waits for the previous reply. The shared FRPRequestData supplies the images
 * and also stores the tokens, sequence numbers and file ids that later requests send. An onError
 * at any step goes straight to the VerifyCallback, and no further call is made.
 */
package com.dalsabex.libproject.http.task;

import android.content.Context;

import com.dalsabex.libproject.bean.FRPRequestData;
import com.dalsabex.libproject.http.callback.VerifyCallback;
import com.dalsabex.libproject.model.FrpApiModel;
import com.dalsabex.libproject.model.ResultCallback;
import com.dalsabex.libproject.model.basebean.ApiBuilder;
import com.dalsabex.libproject.model.basebean.BaseResponseBean;

/**
 * The FRP server calls for one request. execute() fetches the SDK parameters. start() sends a
 * finished capture: sequence numbers and tokens, the eight images (best face, next face, three
 * start and three end frames), the selfie record, then the live check. The first failure stops the
 * chain and is reported; the live check's reply is the success.
 */
public class LivenessTask implements ResultCallback {
    /**
     * Upload commands double as image sequence numbers, so 1 to 8 must not overlap the other
     * command numbers.
     */
    private static final int IMAGE_COUNT = 8;       // image uploads use commands 1 to 8
    private static final int PARAMS = 100;
    private static final int SEQ_NUM = 101;
    private static final int SELFIE = 102;
    private static final int LIVE_CHECK = 103;

    private final Context context;
    private final FRPRequestData data;
    private final VerifyCallback callback;

    public LivenessTask(Context context, FRPRequestData data, VerifyCallback callback) {
        this.context = context;
        this.data = data;
        this.callback = callback;
    }

    public void execute() {
        FrpApiModel.getInstance().getParams(builder(PARAMS), this);
    }

    public void start() {
        FrpApiModel.getInstance().getSeqNum(builder(SEQ_NUM), this);
    }

    /**
     * Every builder carries the same request data, so values stored from earlier replies go out
     * with later calls.
     */
    private ApiBuilder builder(int command) {
        return ApiBuilder.build().param(data).context(context).command(command);
    }

    private byte[] image(int sequence) {
        switch (sequence) {
            case 1: return data.getBestface();
            case 2: return data.getNestface();
            case 3: return data.getLive_start1();
            case 4: return data.getLive_start2();
            case 5: return data.getLive_start3();
            case 6: return data.getLive_end1();
            case 7: return data.getLive_end2();
            // Sequence 8, and any other value, falls through to the last end frame.
            default: return data.getLive_end3();
        }
    }

    /** Sequences 1 and 2 are the FRP images, 3 to 8 the selfies 1, 2, 4, 5, 7 and 8. */
    private void keepFileId(int sequence, String fileId) {
        switch (sequence) {
            case 1: data.setIdvFID2(fileId); break;
            case 2: data.setIdvFID3(fileId); break;
            case 3: data.setSelfieFID1(fileId); break;
            case 4: data.setSelfieFID2(fileId); break;
            case 5: data.setSelfieFID4(fileId); break;
            case 6: data.setSelfieFID5(fileId); break;
            case 7: data.setSelfieFID7(fileId); break;
            default: data.setSelfieFID8(fileId); break;
        }
    }

    /**
     * These are stored before the first upload, so the image and selfie requests that follow carry
     * these tokens and numbers.
     */
    private void keepSequenceNumbers(BaseResponseBean reply) {
        data.setTokenEncry2(reply.getTokenEncry2());
        data.setTokenEncry3(reply.getTokenEncry3());
        data.setFrpSeqNum2(reply.getFrpSeqNum2());
        data.setFrpSeqNum3(reply.getFrpSeqNum3());
        data.setSelfieToken1(reply.getSelfieToken1());
        data.setSelfieToken2(reply.getSelfieToken2());
        data.setSelfieToken4(reply.getSelfieToken4());
        data.setSelfieToken5(reply.getSelfieToken5());
        data.setSelfieToken7(reply.getSelfieToken7());
        data.setSelfieToken8(reply.getSelfieToken8());
        data.setSelfieSeqNum1(reply.getSelfieSeqNum1());
        data.setSelfieSeqNum2(reply.getSelfieSeqNum2());
        data.setSelfieSeqNum4(reply.getSelfieSeqNum4());
        data.setSelfieSeqNum5(reply.getSelfieSeqNum5());
        data.setSelfieSeqNum7(reply.getSelfieSeqNum7());
        data.setSelfieSeqNum8(reply.getSelfieSeqNum8());
    }

    private void upload(int sequence) {
        FrpApiModel.getInstance().uploadImage(builder(sequence), sequence, image(sequence), this);
    }

    @Override
    public void onSuccess(int command, Object result) {
        // The parameter fetch and the live check each end the work, so either reply goes to the
        // caller as the success.
        if (command == PARAMS || command == LIVE_CHECK) {
            callback.onSuccess((BaseResponseBean) result);
        } else if (command == SEQ_NUM) {
            keepSequenceNumbers((BaseResponseBean) result);
            upload(1);
        } else if (command >= 1 && command <= IMAGE_COUNT) {
            keepFileId(command, (String) result);
            if (command < IMAGE_COUNT) {
                upload(command + 1);
            } else {
                FrpApiModel.getInstance().uploadSelfie(builder(SELFIE), this);
            }
        } else if (command == SELFIE) {
            // The selfie reply itself is not kept; its success only starts the live check.
            FrpApiModel.getInstance().liveCheck(builder(LIVE_CHECK), this);
        }
    }

    @Override
    public void onError(int command, String errorCode, String errorMessage) {
        // Only the code and message are passed on, not which command failed.
        callback.onFailure(errorCode, errorMessage);
    }
}
