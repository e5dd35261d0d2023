/*
 * Keeps one process-wide list of activities that callers add and remove through the single shared
 * instance, so that finishActivity can close every open screen of a given class.
 */
package com.alrodor.sdklibrary.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's open screens, so one can close others.
 */
public class ActivityStack {

    private static final ActivityStack instance = new ActivityStack();
    private final List<Activity> activities = new ArrayList<>();

    public static ActivityStack getInstance() {
        return instance;
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    /** Finishes every open screen of that class. */
    public void finishActivity(Class<?> cls) {
        // Iterates over a copy because the loop removes entries from the live list, which would
        // otherwise throw ConcurrentModificationException.
        for (Activity activity : new ArrayList<>(activities)) {
            if (activity.getClass().equals(cls)) {
                activities.remove(activity);
                activity.finish();
            }
        }
    }
}
