package com.belnoro.chat.listener;

import androidx.fragment.app.FragmentManager;

/** AndroidX fragment lifecycle callbacks (all have empty defaults in FragmentLifecycleCallbacks). */
public class FragmentSupportLifeCallback extends FragmentManager.FragmentLifecycleCallbacks {
}
