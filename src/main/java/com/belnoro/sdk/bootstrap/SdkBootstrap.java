package com.belnoro.sdk.bootstrap;

import com.lc.commonlib.App;
import com.lc.commonlib.FileUtils;

/** One-time start of the SDK's own storage, run from GlobalManager.initApp after App is set. */
public class SdkBootstrap {
    private static final SdkBootstrap INSTANCE = new SdkBootstrap();
    private boolean started;

    public static SdkBootstrap getInstance() {
        return INSTANCE;
    }

    /** Makes the folder the voice recorder writes to, once. */
    public synchronized void init() {
        if (started) return;
        FileUtils.createSDDir(App.getAppCtx(), "voice");
        started = true;
    }
}
