package com.brilalix.com.branch;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import com.brilalix.com.activity.MainActivity;
import com.brilalix.com.base.BaseFragment;
import com.brilalix.com.constants.AppConstants;

import org.robolectric.Robolectric;

import server.StubServer;

/** Test support: MainActivity as the app opens it, its pages opened by tag, and a page's link taps. */
public final class Screens {
    private Screens() {
    }

    public static MainActivity main() throws InterruptedException {
        AppConstants.isVisibleFlag = true; // nothing in main raises it yet; the left menu reads it once
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /** The stand-in server with the launch flow run against it (its certificates pinned) and the app pointed at it. */
    public static StubServer serve() throws Exception {
        StubServer server = StubServer.startTls(0);
        com.nortato.Launched.against(server);
        AppConstants.domainOverride = "127.0.0.1:" + server.port();
        AppConstants.domainCache = "012";
        AppConstants.menuUrlPath = "/brilalix_main/MenuUrl.json"; // LoadingActivity.selectMenuUrlPath for bank "012"
        return server;
    }

    /** The branch database, fetched as the app fetches it (the BranchDB address of the server's app config). */
    public static void branchDatabase(MainActivity activity) throws Exception {
        final boolean[] done = new boolean[1];
        com.brilalix.com.utils.AppUtils.getInstance().updateBranchDbConfig(activity, null, false,
                new com.brilalix.com.network.callback.CertCheckCallback() {
                    @Override
                    public void onResponse(String response) {
                        done[0] = true;
                    }

                    @Override public void onCertMatchFail(Exception e) { }
                    @Override public void onCertNonExist() { }
                    @Override public void onError(okhttp3.Request request, Exception e) { }
                    @Override public void onNonConnectNet(Exception e) { }
                });
        until(() -> done[0], 5000);
    }

    public static BaseFragment open(MainActivity activity, String tag, Bundle args) throws InterruptedException {
        activity.showFragment(tag, args);
        idle();
        return activity.getCurrentFragment();
    }

    /** The page's WebView follows a link, as a tap on it would. */
    public static void follow(WebView web, String url) throws InterruptedException {
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
        idle();
    }

    /** The page calls the app's bridge action, as its links do. */
    public static void call(WebView web, String action, String json) throws Exception {
        follow(web, "https://apps.callbackapps/?actionName=" + action + "&param=" + java.net.URLEncoder.encode(json, "UTF-8"));
    }

    /** Taps a button of the dialog on top (the app's dialogs carry their own button views). */
    public static void press(int buttonId) throws InterruptedException {
        tap(org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(buttonId));
    }

    /** Taps a control as a user does: it must be shown and have a width and a height after layout. */
    public static void tap(android.view.View view) throws InterruptedException {
        idle();
        org.junit.Assert.assertTrue("not shown: " + view, view.isShown());
        org.junit.Assert.assertTrue("no size: " + view, view.getWidth() > 0 && view.getHeight() > 0);
        view.performClick();
        idle();
    }

    /** A finger's tap at the view's centre, down and up through its window: whatever lies over it there takes it. */
    public static void touch(android.view.View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = android.os.SystemClock.uptimeMillis();
        android.view.View window = view.getRootView();
        window.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Records what the pages post on the app's event bus, as "key=value". */
    public static java.util.List<String> events() {
        final java.util.List<String> seen = new java.util.concurrent.CopyOnWriteArrayList<>();
        com.brilalix.com.utils.event.EventBus.getInstance().register((subject, data) -> {
            if (data instanceof com.brilalix.com.utils.event.EventMessage) {
                com.brilalix.com.utils.event.EventMessage m = (com.brilalix.com.utils.event.EventMessage) data;
                seen.add(m.getKey() + "=" + m.getValue());
            }
        });
        return seen;
    }

    public static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles until the condition holds or about {@code ms} milliseconds pass. */
    public static void until(java.util.concurrent.Callable<Boolean> done, int ms) throws Exception {
        for (int i = 0; i < ms / 20 && !done.call(); i++) idle();
    }
}
