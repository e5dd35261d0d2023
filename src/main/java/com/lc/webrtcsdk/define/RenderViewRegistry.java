/*
 * Maps names to render views so decoded video frames can be routed to the view registered for each
 * name. Writes, lookups and frame drawing all lock on this instance, and swapViews exchanges the
 * views behind two names under that lock.
 */
package com.lc.webrtcsdk.define;

import android.graphics.Bitmap;

import com.lc.commonlib.App;

import java.util.HashMap;
import java.util.Map;

public class RenderViewRegistry {
    /**
     * Keys are the names passed to putView; each entry also stores its own key, which swapViews
     * exchanges along with the view.
     */
    private Map<String, ViewEntry> views = new HashMap<>();

    public void removeView(String name) {
        synchronized (this) {
            if (views.containsKey(name)) {
                views.remove(name);
            }
        }
    }

    public void renderFrame(String remoteName, Bitmap frame, boolean needRotate, boolean mirror, int rotation) {
        synchronized (this) {
            if (views.containsKey(remoteName)) {
                ViewEntry viewEntry = views.get(remoteName);
                assert viewEntry != null;
                assert App.mUser != null;

                // The rotation is applied only when needRotate is set: needRotate false with
                // rotation 90 draws at 0.
                int checkedRotation = needRotate ? rotation : 0;
                viewEntry.view.drawBitmap(frame, checkedRotation);
            }
        }
    }

    public void putView(String name, VideoRenderView view) {
        synchronized (this) {
            // The first view registered under a name wins; a later putView with the same name is
            // ignored until removeView frees it.
            if (!views.containsKey(name)) {
                ViewEntry viewEntry = new ViewEntry();
                viewEntry.key = name;
                viewEntry.view = view;
                views.put(name, viewEntry);
            }
        }
    }

    /**
     * Returns without change unless both names have entries. After a swap, name1 points to the
     * entry holding name2's former view and key, and name2 to name1's former ones.
     */
    public void swapViews(String name1, String name2) {
        synchronized (this) {
            if (!views.containsKey(name1)) {
                return;
            }

            ViewEntry viewEntry1 = views.get(name1);
            if (viewEntry1 == null) {
                return;
            }

            if (!views.containsKey(name2)) {
                return;
            }

            ViewEntry viewEntry2 = views.get(name2);
            if (viewEntry2 == null) {
                return;
            }

            String firstKey = viewEntry1.key;
            VideoRenderView firstView = viewEntry1.view;

            viewEntry1.key = viewEntry2.key;
            viewEntry1.view = viewEntry2.view;
            viewEntry2.key = firstKey;
            viewEntry2.view = firstView;

            // The entries are put back under their original names, so the swap shows only in the
            // views they hold.
            views.remove(name1);
            views.remove(name2);

            views.put(name1, viewEntry1);
            views.put(name2, viewEntry2);
        }
    }

    public boolean hasMultipleViews() {
        // True when two or more names are registered.
        return views.size() >= 2;
    }

    public void clearViews() {
        synchronized (this) {
            views.clear();
        }
    }

    public boolean containsView(String remoteName) {
        synchronized (this) {
            return views.containsKey(remoteName);
        }
    }

    static class ViewEntry {
        String key;
        VideoRenderView view;
    }
}
