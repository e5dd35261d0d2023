package com.belnoro.chat.listener;

import android.app.FragmentManager;

/** Framework fragment lifecycle callbacks (all have empty defaults in FragmentLifecycleCallbacks). */
public class FragmentLifeCallback extends FragmentManager.FragmentLifecycleCallbacks {
}
