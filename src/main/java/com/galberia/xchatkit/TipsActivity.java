package com.galberia.xchatkit;

import android.app.Activity;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Transparent screen over the shared screen that shows the agent's marks (pendingRects) through
 * TipsOverlayView while an assistance runs.
 */
public class TipsActivity extends Activity {
    public static TipsActivity instance;
    public static final List<LineSegment> pendingRects = new CopyOnWriteArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(new TipsOverlayView(this));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (instance == this) {
            instance = null;
        }
    }
}
