package com.brilalix.com.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.brilalix.com.R;
import com.brilalix.com.branch.MbkFragment;
import com.brilalix.com.branch.PromotionFragment;
import com.brilalix.com.branch.Screens;
import com.bumptech.glide.Glide;
import com.google.firebase.provider.FirebaseInitProvider;
import com.nortato.utils.BOCLFSharedPreferencesUtils;
import com.nortato.utils.BOCLFUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import server.NetCoreRoutes;
import server.StubServer;

/**
 * The program's start in its host (README): the stand-in server on https://127.0.0.1, the host's
 * stand-ins registered, BaseApplication created, LoadingActivity launched and followed as a user
 * would to MainActivity's portal page. Each screen reached is printed and saved as a PNG under
 * target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    private StubServer server;

    @Before
    public void startHost() throws Exception {
        registerHostStandIns();
        server = StubServer.startTls(443);
    }

    /** The host's stand-ins: the keystore, the push host's start-up. */
    public static void registerHostStandIns() {
        qualevik.keystore.AndroidKeyStoreStandIn.install();
        Glide.tearDown(); // each start a fresh process: Glide's loaders as the app registers them
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.brilalix.com.firebaseinitprovider");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void firstStartShowsTheTermsThenOpensThePortal() throws Exception {
        Activity loading = show(Robolectric.buildActivity(LoadingActivity.class).setup().get(), "1-loading");
        Intent next = follow(loading);
        assertEquals(ProvisionActivity.class.getName(), next.getComponent().getClassName());

        ProvisionActivity provision = show(Robolectric.buildActivity(ProvisionActivity.class, next).setup().get(), "2-terms");
        WebView terms = provision.findViewById(R.id.wvProvision);
        // the page takes the screen between its title and the confirm button; the other two languages are offered by name
        assertTrue(provision.findViewById(R.id.btnConfirm).getTop() - provision.findViewById(R.id.layoutToolbar).getBottom() > 1920 / 2);
        assertTrue(((TextView) provision.findViewById(R.id.btnLang1)).getText().length() > 0 && provision.findViewById(R.id.btnLang1).getWidth() > 0);
        shadowOf(terms).getWebViewClient().onPageFinished(terms, shadowOf(terms).getLastLoadedUrl());
        provision.findViewById(R.id.btnConfirm).performClick();
        next = follow(provision);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = show(Robolectric.buildActivity(MainActivity.class, next).setup().get(), "3-portal");
        assertPortal(main);

        // the files the portal page asks for (its ?v= file and a plain address) come from the web cache
        // the start fetched, with the server's bytes; a file the cache does not hold goes online
        WebView portal = portal(main);
        String page = shadowOf(portal).getLastLoadedUrl();
        Matcher file = Pattern.compile("href=\"(/[^\"]+)\"").matcher(new String(fetch(page), "UTF-8"));
        int files = 0;
        for (; file.find(); files++) {
            String address = new URL(new URL(page), file.group(1)).toString();
            assertArrayEquals(address, fetch(address), asked(portal, address));
        }
        assertEquals(2, files);
        assertNull(asked(portal, new URL(new URL(page), "/css/print.css?v=" + NetCoreRoutes.WEB_VERSION).toString()));
    }

    @Test
    public void laterStartGoesStraightToThePortalAndTheBanksPromotion() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = laterStart();
        assertPortal(main);

        // the bank's promotion over the portal, its picture (9:16, not the square default) from the server
        assertTrue(main.getCurrentFragment() instanceof PromotionFragment);
        ImageView picture = main.getCurrentFragment().getView().findViewById(R.id.ivImage);
        for (int i = 0; i < 200 && picture.getDrawable().getIntrinsicHeight() <= picture.getDrawable().getIntrinsicWidth(); i++) {
            idle(1);
        }
        assertTrue(picture.getDrawable().getIntrinsicHeight() > picture.getDrawable().getIntrinsicWidth());
        show(main, "4-promotion");
        assertTrue(picture.getHeight() > 1920 / 2); // it fills the page above its buttons

        // its button hands the promotion's action to the portal page (loaded behind it) to carry out
        WebView portal = portal(main);
        Screens.call(portal, "isReadyCallFunc", "{\"isReady\":\"Y\",\"hasLeftMenu\":\"Y\"}");
        main.getCurrentFragment().getView().findViewById(R.id.btnTop).performClick();
        idle(5);
        assertEquals("javascript:callAbkDotdo('/portal/promotion/1.doabk')", shadowOf(portal).getLastEvaluatedJavascript());
    }

    /** A later start (this version's terms confirmed before) on the server at https://127.0.0.1: its MainActivity. */
    public static MainActivity laterStart() throws InterruptedException {
        BOCLFSharedPreferencesUtils.init(RuntimeEnvironment.getApplication(), "com.brilalix.com.boclf_pref");
        BOCLFUtils.saveAppVersion(RuntimeEnvironment.getApplication());
        Activity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        Intent next = follow(loading);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    private static WebView portal(MainActivity main) {
        return ((MbkFragment) main.getSupportFragmentManager().findFragmentByTag("MBK")).getWebView();
    }

    private static byte[] fetch(String address) throws IOException {
        try (InputStream in = new URL(address).openStream()) {
            return in.readAllBytes();
        }
    }

    /** The page's WebView asks its client for a file the page loads: the bytes it is answered with, or null to go online. */
    private static byte[] asked(WebView page, String address) throws IOException {
        WebResourceResponse answer = shadowOf(page).getWebViewClient().shouldInterceptRequest(page, new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(address); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        });
        return answer == null ? null : answer.getData().readAllBytes();
    }

    private static void assertPortal(MainActivity main) throws InterruptedException {
        idle(20);
        System.out.println("page: " + main.getCurrentFragment().getTag());
        MbkFragment mbk = (MbkFragment) main.getSupportFragmentManager().findFragmentByTag("MBK");
        assertNotNull(mbk);
        String url = shadowOf(mbk.getWebView()).getLastLoadedUrl();
        assertNotNull(url);
        assertTrue(url, url.startsWith("https://127.0.0.1/abk.portal.doabk?isMbaApp=Y&deviceView=M"));
    }

    /**
     * Runs the app until it starts its next screen, answering the launch checks' prompts as a user
     * would (a root prompt appears where the test machine has su on its PATH).
     */
    private static Intent follow(Activity from) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            idle(1);
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                confirm(dialog);
            }
            Thread.sleep(25);
        }
        throw new AssertionError("no next screen after " + from.getClass().getSimpleName());
    }

    /** The launch checks' dialogs are pages whose buttons are links back to the app. */
    private static void confirm(Dialog dialog) {
        WebView page = find(dialog.getWindow().getDecorView(), WebView.class);
        if (page != null) {
            String js = shadowOf(page).getLastEvaluatedJavascript();
            boolean twoButtons = js != null && js.split("','").length > 2;
            shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
                    twoButtons ? "apps.callbackapps://rightBtnClick" : "apps.callbackapps://confirmBtnClick");
        } else if (dialog instanceof AlertDialog) {
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void idle(int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Prints the screen and saves what it shows as target/screens/NAME.png. */
    public static <T extends Activity> T show(T activity, String name) throws Exception {
        idle(5);
        System.out.println("screen: " + activity.getClass().getSimpleName());
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return activity;
    }
}
