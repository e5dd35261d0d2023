package com.brilalix.com.branch;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.brilalix.com.activity.MainActivity;
import com.brilalix.com.base.BaseFragment;
import com.brilalix.com.constants.AppConstants;

import org.robolectric.Robolectric;

/** Test support: MainActivity as the app opens it, and its pages opened by tag. */
public final class Screens {
    private Screens() {
    }

    public static MainActivity main() throws InterruptedException {
        AppConstants.isVisibleFlag = true; // nothing in main raises it yet; the left menu reads it once
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    public static BaseFragment open(MainActivity activity, String tag, Bundle args) throws InterruptedException {
        activity.showFragment(tag, args);
        idle();
        return activity.getCurrentFragment();
    }

    public static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
