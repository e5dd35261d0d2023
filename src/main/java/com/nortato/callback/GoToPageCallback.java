/*
 * Two hooks, each receiving the host Activity, named for the home and provision pages.
 */
package com.nortato.callback;

import android.app.Activity;

public interface GoToPageCallback {
    void beforeToHome(Activity hostActivity);

    void beforeToProvision(Activity hostActivity);
}
