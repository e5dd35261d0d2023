/*
 * Walks a view context down through wrapper base contexts to find the Activity it belongs to.
 */
package com.mitavik.mobile.uicomponents.internal.ui;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import org.jetbrains.annotations.Nullable;

public final class ContextKt {
    @Nullable
    public static final Activity tryGetActivityFromViewContext(@Nullable Context context) {
        // Returns null for a null context or for one that is neither an Activity nor a wrapper.
        return context instanceof Activity ? (Activity) context
                : context instanceof ContextWrapper
                ? tryGetActivityFromViewContext(((ContextWrapper) context).getBaseContext()) : null;
    }
}
