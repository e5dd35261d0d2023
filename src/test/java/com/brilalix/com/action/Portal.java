package com.brilalix.com.action;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.brilalix.com.activity.MainActivity;
import com.brilalix.com.constants.AppConstants;

import org.robolectric.Robolectric;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import server.StubServer;

/**
 * Test support: the stand-in server as the bank's portal, MainActivity opened on it, and the portal
 * page's bridge links followed the way the WebView follows a link (its WebViewClient).
 */
public final class Portal extends org.junit.rules.ExternalResource {
    StubServer server;
    public MainActivity activity;

    @Override
    protected void before() throws Exception {
        // a fresh app process: no config or database kept by earlier tests (other servers, files folders)
        org.robolectric.util.ReflectionHelpers.setStaticField(com.brilalix.com.utils.AppUtils.class, "instance", null);
        org.robolectric.util.ReflectionHelpers.setStaticField(com.brilalix.com.db.branch.FundDatabase.class, "instance", null);
        ((Map<?, ?>) org.robolectric.util.ReflectionHelpers.getStaticField(androidx.core.content.FileProvider.class, "sCache")).clear();
        server = StubServer.startTls(0);
        AppConstants.domainUrl = "127.0.0.1:" + server.port();
        AppConstants.domainOverride = AppConstants.domainUrl;
        AppConstants.domainCache = "012"; // the bank id LoadingActivity takes from its launch config
        com.nortato.Launched.against(server);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    /** The bridge links of the page at the app's address for it, by link id. */
    public static Map<String, String> links(String url) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        String html;
        try (InputStream in = connection.getInputStream()) {
            html = new String(in.readAllBytes(), "UTF-8");
        }
        Map<String, String> links = new HashMap<>();
        Matcher m = Pattern.compile("<a id=\"([^\"]+)\" href=\"([^\"]+)\"").matcher(html);
        while (m.find()) {
            links.put(m.group(1), m.group(2).replace("&amp;", "&"));
        }
        return links;
    }

    public Map<String, String> portal() throws Exception {
        return links(activity.getBaseApplication().buildMainPageUrl());
    }

    /** Follows a link in the given WebView; returns the script the app answered with last. */
    public static String follow(WebView webView, String link) {
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link);
        idle();
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    /** Waits (up to 5 s) for the app's answer starting with the given script. */
    static String await(WebView webView, String start) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != null && js.startsWith(start)) {
                return js;
            }
            idle();
            Thread.sleep(50);
        }
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    /** Waits (up to 5 s) for the WebView to be given a page; returns its address. */
    static String loaded(WebView webView) throws InterruptedException {
        for (int i = 0; i < 100 && shadowOf(webView).getLastLoadedUrl() == null; i++) {
            idle();
            Thread.sleep(50);
        }
        return shadowOf(webView).getLastLoadedUrl();
    }

    /** Follows a selectFile link and picks a photo in the picker it opens; returns the page's appFileId. */
    String selectPhoto(WebView webView, String link) throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        follow(webView, link);
        android.content.Intent picker = shadowOf(activity).getNextStartedActivity();
        java.io.File photo = new java.io.File(activity.getCacheDir(), "photo.jpg");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(photo)) {
            android.graphics.Bitmap.createBitmap(400, 200, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(picker, android.app.Activity.RESULT_OK,
                new android.content.Intent().setData(android.net.Uri.fromFile(photo)));
        String selected = await(webView, "javascript:returnSelectFileResult(");
        com.alibaba.fastjson.JSONObject result = com.alibaba.fastjson.JSON.parseObject(selected.substring(selected.indexOf('(') + 1, selected.lastIndexOf(')')));
        org.junit.Assert.assertEquals(selected, "00", result.getString("state"));
        return result.getString("appFileId");
    }

    /** The file a share hands to the chooser (its stream), read through the app's file provider. */
    byte[] sharedFile() throws Exception {
        for (int i = 0; i < 100; i++) {
            android.content.Intent chooser = shadowOf(activity).getNextStartedActivity();
            if (chooser != null) {
                android.net.Uri file = ((android.content.Intent) chooser.getParcelableExtra(android.content.Intent.EXTRA_INTENT))
                        .getParcelableExtra(android.content.Intent.EXTRA_STREAM);
                org.junit.Assert.assertEquals("com.brilalix.com.provider.fileProvider", file.getAuthority());
                try (InputStream in = activity.getContentResolver().openInputStream(file)) {
                    return in.readAllBytes();
                }
            }
            idle();
            Thread.sleep(50);
        }
        throw new AssertionError("nothing shared");
    }

    static void idle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Override
    protected void after() {
        server.stop();
    }
}
