/*
 * Keeps one process-wide Engine loaded under the name "IDV.License"; initEngine must run before
 * getEngine, which throws IllegalStateException until then.
 */
package com.alrodor.sdklibrary.util;

import android.app.Application;

import androidx.annotation.NonNull;

import com.mitavik.mobile.rtr.Engine;

/*
 * Engine manager
 */
public class EngineHolder {
    private static Engine engine;

    @NonNull
    public static synchronized Engine getEngine() {
        if (engine == null) {
            throw new IllegalStateException("Engine isn't initialized");
        }

        return engine;
    }

    /**
     * Later calls do nothing, and the lock keeps two first calls running at once from loading the
     * engine twice.
     */
    public static synchronized void initEngine(@NonNull Application application) {
        if (engine != null) {
            return;
        }

        engine = Engine.load(application, "IDV.License");
    }
}
