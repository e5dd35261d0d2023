/*
 * Forwards a file upload or read outcome to the static listener on LivenessDetector, adding the
 * fixed value 6 and four extra report values read from that class, and does nothing when no
 * listener is set.
 */
package com.dalsabex.libproject.livelib.util;

import com.dalsabex.libproject.liveness.LivenessDetector;

public class EventReporter {

    public static void reportEvent(boolean fileUploadSuccessFlag, boolean readSuccessFlag, String fileFullPath, String errorInformation) {
        if (LivenessDetector.eventListener != null) {
            LivenessDetector.eventListener.onEvent(fileUploadSuccessFlag, readSuccessFlag, fileFullPath, errorInformation,
                    6, LivenessDetector.reportExtraFirst, LivenessDetector.reportExtraSecond,
                    LivenessDetector.reportExtraThird, LivenessDetector.reportExtraFourth);
        }
    }
}
