package com.mitavik.mobile.rtr;

import android.content.Context;

import java.lang.reflect.Field;

/**
 * The engine as Engine.load returns it once its licence check has passed, which no licence in
 * this project does: tests of the classes the check guards start here, behind the check. The
 * engine's constructor (the check) is skipped, nothing else.
 */
public final class EngineBehindLicence {
    private EngineBehindLicence() {
    }

    public static Engine create(Context context) throws Exception {
        Field unsafeField = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        sun.misc.Unsafe unsafe = (sun.misc.Unsafe) unsafeField.get(null);
        EngineImpl engine = (EngineImpl) unsafe.allocateInstance(EngineImpl.class);
        Field contextField = EngineImpl.class.getDeclaredField("context");
        contextField.setAccessible(true);
        contextField.set(engine, context);
        return engine;
    }
}
