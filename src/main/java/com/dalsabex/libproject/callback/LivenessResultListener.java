/*
 * Listener for a liveness outcome with success and result flags, a description, face type and
 * score, plus image data and two integer-keyed image maps.
 */
package com.dalsabex.libproject.callback;

import java.util.HashMap;

public interface LivenessResultListener {

    void onLivenessResult(final boolean success, final boolean result, final String desc, final String faceType , final int faceScore, final byte[] rcgData1, final byte[] bestImg, final HashMap<Integer,byte[]> imgList, final HashMap<Integer,byte[]> bestImgList);
}
