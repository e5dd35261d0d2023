/*
 * Callback for a finished face detection that carries the context, several byte arrays, request
 * and teller numbers, two integer-keyed chunk maps and a check flag.
 */
package com.dalsabex.libproject.callback;

import android.content.Context;

import java.util.HashMap;

public interface FaceDetectCallback {

        void onDetectFinished(Context context, byte[] rcgData1,
                         String platRequestNo, byte[] dmData, String tellerNo, byte[] photo, HashMap<Integer, byte[]> chunkMap,
                         HashMap<Integer, byte[]> chunkMap1, boolean checkFlag);
}
