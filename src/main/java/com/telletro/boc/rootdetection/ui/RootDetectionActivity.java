/*
 * Runs a set of RootBeer root checks as soon as the activity is created, sets no layout, and
 * finishes at once with a result. Each check that fires adds its Error to a list, in a fixed
 * order. The separate isRooted() verdict alone chooses between finishRooted and finishNotRooted.
 * Both put the list under "errorList" and a boolean under "response" in the returned Intent.
 */
package com.telletro.boc.rootdetection.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.scottyab.rootbeer.RootBeer;
import com.telletro.boc.rootdetection.model.Error;

import java.util.ArrayList;

public class RootDetectionActivity
        extends AppCompatActivity {

    private final String notRootedStatus = "NOTROOTED";
    private final String rootedStatus = "ROOTED";
    private String status = "";

    /**
     * Returns RESULT_OK with response false. The list can still hold entries here, because the
     * verdict comes from isRooted() and not from whether any single check fired.
     */
    public void finishNotRooted(ArrayList<Error> errorList) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("errorList", errorList);
        returnIntent.putExtra("response", false);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    /**
     * The result code is the code of the first Error in the list, so the check order in onCreate
     * decides it. For example, if test keys and an su binary are both flagged, the code is
     * TEST_KEYS's. The list must hold at least one entry, since get(0) on an empty list throws
     * IndexOutOfBoundsException.
     */
    public void finishRooted(ArrayList<Error> errorList) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("errorList", errorList);
        returnIntent.putExtra("response", true);
        setResult(errorList
                .get(0)
                .getCode(), returnIntent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        getClass().getSimpleName();
        RootBeer rootBeer = new RootBeer(this);
        ArrayList<Error> errorList = new ArrayList<>();
        if (rootBeer.detectRootManagementApps()) {
            errorList.add(Error.ROOT_MANAGEMENT_APPS);
        }
        if (rootBeer.detectPotentiallyDangerousApps()) {
            errorList.add(Error.POTENTIALLY_DANGEROUS_APPS);
        }
        if (rootBeer.detectTestKeys()) {
            errorList.add(Error.TEST_KEYS);
        }
        if (rootBeer.checkForBusyBoxBinary()) {
            errorList.add(Error.BUSYBOX_BINARY);
        }
        if (rootBeer.checkForSuBinary()) {
            errorList.add(Error.SU_BINARY);
        }
        if (rootBeer.checkSuExists()) {
            errorList.add(Error.SU_EXISTS);
        }
        if (rootBeer.checkForRWPaths()) {
            errorList.add(Error.RW_PATHS);
        }
        if (rootBeer.checkForDangerousProps()) {
            errorList.add(Error.DANGEROUS_PROPS);
        }
        if (rootBeer.checkForRootNative()) {
            errorList.add(Error.ROOT_NATIVE);
        }
        if (rootBeer.detectRootCloakingApps()) {
            errorList.add(Error.ROOT_CLOAKING_APPS);
        }
        if (rootBeer.isRooted()) {
            status = rootedStatus;
            finishRooted(errorList);
        } else {
            status = notRootedStatus;
            finishNotRooted(errorList);
        }
    }
}
