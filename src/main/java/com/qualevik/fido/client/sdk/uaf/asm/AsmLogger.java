/*
 * Static logging helpers for ASM traffic, built on SdkLogger's info method. AAID retrieval is
 * logged as bannered phases: start, then continue and update for each ASM index, then end. The
 * request and result helpers print the operation type and the JSON in the intent's "message"
 * extra, the same extra that AsmOperation fills and UafActivity reads.
 */
package com.qualevik.fido.client.sdk.uaf.asm;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.qualevik.fido.client.sdk.logging.SdkLogger;
import com.qualevik.fido.client.sdk.model.AsmAuthenticatorInfo;
import com.qualevik.fido.client.sdk.model.AsmRequest;

import java.util.List;

public class AsmLogger extends SdkLogger {

    public static void logAaidRetrievalStart() {
        info("****************************");
        info("* START ASM AAID RETRIEVAL *");
        info("****************************");
    }

    public static void logAaidRetrievalContinue(int asmIndex) {
        info("*******************************");
        info("* CONTINUE ASM AAID RETRIEVAL *");
        info("*******************************");
        info("ASM index: " + asmIndex);
    }

    /**
     * Lists each returned AAID on its own line. A null or empty array logs a single "No Retrieved
     * AAIDs" line instead.
     */
    public static void logAaidRetrievalUpdate(int asmIndex, AsmAuthenticatorInfo[] authenticatorInfos) {
        info("*****************************");
        info("* UPDATE ASM AAID RETRIEVAL *");
        info("*****************************");
        info("ASM index: " + asmIndex);

        if (authenticatorInfos == null || authenticatorInfos.length ==0){
            info("No Retrieved AAIDs");
        } else {
            info("Retrieved AAIDs:");
            for(AsmAuthenticatorInfo aui : authenticatorInfos) {
                info(aui.aaid);
            }
        }
    }

    /**
     * The message extra is optional here; when it is absent, only the operation type is logged.
     */
    public static void logRequest(Intent intent, AsmRequest.Type operationType) {
        info("*** UAF ASM OPERATION REQUEST ***");
        info("Operation type: " + operationType);

        String asmMessage = intent.getStringExtra("message");
        if (asmMessage != null) {
            info("message: " + asmMessage);
        }
    }

    /**
     * Logs nothing when either the ResolveInfo or its activityInfo is null, and skips whichever of
     * the package and class names is null.
     */
    public static void logActivityInfo(ResolveInfo resolveInfo){
        boolean hasActivityInfo = resolveInfo != null && resolveInfo.activityInfo != null;
        if (hasActivityInfo) {
            if(resolveInfo.activityInfo.packageName != null){
                info("UAF ASM package name: " + resolveInfo.activityInfo.packageName);
            }
            if(resolveInfo.activityInfo.name != null){
                info("UAF ASM class: " + resolveInfo.activityInfo.name);
            }
        }
    }

    /**
     * A null or empty list prints "None" between the separators. Otherwise each entry's
     * activityInfo is logged through its toString.
     */
    public static void logActivities(List<ResolveInfo> activities) {

        info("-~-~-~-~-~-~-~-~-~-~-~-~-~-");
        info( "---UAF ASM Activities---");
        if (activities != null  && activities.size() > 0){
            for (ResolveInfo r : activities){
                info(r.activityInfo.toString());
            }
        }else{
            info("None");
        }
        info("-~-~-~-~-~-~-~-~-~-~-~-~-~-");
    }

    public static void logAaidRetrievalEnd() {
        info("**************************");
        info("* END ASM AAID RETRIEVAL *");
        info("**************************");
    }

    /**
     * Called by UafActivity.getUafAsmResponse before that method checks the extra, so a missing
     * message logs only the banner and the type.
     */
    public static void logResult(Intent data, AsmRequest.Type requestType) {
        info("*** UAF ASM OPERATION RESULT ***");
        info("Operation type: " + requestType);

        String asmMessage = data.getStringExtra("message");
        if (asmMessage != null) {
            info("message: " + asmMessage);
        }
    }
}
