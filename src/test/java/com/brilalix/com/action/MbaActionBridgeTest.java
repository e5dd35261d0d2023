/*
 * Drives the MBA page's bridge links through the real MbaFragment WebView and checks the scripts
 * the app answers with. Each test first opens the page, either from a banner (openMba) or through
 * the MBK portal's openExosystemPage link, and reads the page's links by anchor id. It then
 * follows those links with Portal.follow, which hands each one to the WebViewClient and returns
 * the last evaluated script. Click reports and uploads arrive later than that, so those steps poll
 * before asserting. The upload tests also start a second TLS server on port 443 and stop it in
 * finally.
 */
package com.brilalix.com.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.brilalix.com.base.BaseApplication;
import com.brilalix.com.bean.EBanner;
import com.brilalix.com.branch.MbaFragment;
import com.brilalix.com.branch.MbkFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Map;

import server.AppBridgeRoutes;

/** An MBA page's bridge calls, answered through MbaAction as MbaFragment joins it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class MbaActionBridgeTest {
    @org.junit.Rule
    public final Portal portal = new Portal();

    /**
     * Returns the first attached MbaFragment, or null once none is attached, which is how
     * dialLocationAndClosePage tells that the page has closed.
     */
    private MbaFragment mba() {
        for (Fragment f : portal.activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof MbaFragment) return (MbaFragment) f;
        }
        return null;
    }

    /**
     * Opens the MBA page the way a banner tap would: an EBanner of type 0 whose URL points at the
     * portal server, passed under ebanner.key. After idling, it waits for the WebView's first load
     * and returns that page's links, keyed by anchor id.
     */
    private Map<String, String> openMba() throws Exception {
        EBanner banner = new EBanner();
        banner.setAosUrl(portal.server.baseUrl() + "/main17/index.jsp?from=menu");
        banner.setType("0");
        Bundle bundle = new Bundle();
        bundle.putSerializable("ebanner.key", banner);
        portal.activity.showFragment("MBA", bundle);
        Portal.idle();
        return portal.links(Portal.loaded(mba().getWebView()));
    }

    @Test
    public void promotionsAreCollectedCountedAndClicked() throws Exception {
        Map<String, String> page = openMba();
        WebView web = mba().getWebView();
        // Each assertion checks only the start or a fragment of the answer script, so extra JSON
        // fields do not break it; P7 is expected somewhere in the returned promotion list.
        assertTrue(Portal.follow(web, page.get("collectPromo")).startsWith("javascript:returnCollectPromo({"));
        assertTrue(Portal.follow(web, page.get("isPromoCollected")).contains("\"isCollected\":\"Y\""));
        assertTrue(Portal.follow(web, page.get("getPromoList")).contains("P7"));
        Portal.follow(web, page.get("mbaClickRate"));
        // Following mbaClickRate yields no script to check, and the click report reaches the
        // server on its own schedule, so this polls up to 100 times 50 ms (about 5 s) until
        // AppBridgeRoutes.CLICKS has an entry.
        for (int i = 0; i < 100 && AppBridgeRoutes.CLICKS.isEmpty(); i++) Thread.sleep(50);
        assertTrue(AppBridgeRoutes.CLICKS.get(0).startsWith("/bridge/click?banner-mba-"));
    }

    @Test
    public void fileIsSelectedUploadedToVssAndDeleted() throws Exception {
        Map<String, String> page = openMba();
        WebView web = mba().getWebView();
        // selectPhoto returns the appFileId that the page uses to refer to the picked photo in its
        // later upload and delete calls.
        String fileId = portal.selectPhoto(web, page.get("selectFile"));
        server.StubServer vss = server.StubServer.startTls(443); // https://upload.example: the hosts file's 127.0.0.1
        try {
            // The link carries a percent-encoded appFileId placeholder that the page would
            // normally fill in, so the selected id is substituted here.
            Portal.follow(web, page.get("uploadFiles").replace("%24%7BappFileId%7D", fileId));
            String reply = Portal.await(web, "javascript:returnUploadFilesResult(");
            // The answer is a function call; the JSON between the first '(' and the last ')' holds
            // imageList, whose first entry describes this file.
            com.alibaba.fastjson.JSONObject image = com.alibaba.fastjson.JSON.parseObject(reply.substring(reply.indexOf('(') + 1,
                    reply.lastIndexOf(')'))).getJSONArray("imageList").getJSONObject(0);
            assertEquals(reply, fileId + " 00", image.getString("appFileId") + " " + image.getString("resultCode"));
            // vssResult is URL-encoded and carries <EOL> markers; decoding it and removing them
            // gives the key under which NetCoreRoutes.UPLOADS stored the received bytes.
            String fid = java.net.URLDecoder.decode(image.getString("vssResult"), "UTF-8").replace("<EOL>", "");
            java.io.File sent = com.brilalix.com.utils.fileprovider.ImageSelector.getCompressedFile(portal.activity, fileId);
            // The server must have received exactly the compressed file the app keeps for this id,
            // not the original photo.
            assertTrue(java.util.Arrays.equals(java.nio.file.Files.readAllBytes(sent.toPath()), server.NetCoreRoutes.UPLOADS.get(fid)));
        } finally {
            vss.stop();
        }
        String deleted = Portal.follow(web, page.get("deleteFile").replace("%24%7BappFileId%7D", fileId));
        assertTrue(deleted, deleted.startsWith("javascript:returnDeleteFileResult({") && deleted.contains("\"state\":\"00\""));
        // After a successful delete, the app no longer has a compressed file for the id.
        assertEquals(null, com.brilalix.com.utils.fileprovider.ImageSelector.getCompressedFile(portal.activity, fileId));
    }

    @Test
    public void emptyVssReplyIsAnsweredAsAFailedUpload() throws Exception {
        Map<String, String> page = openMba();
        WebView web = mba().getWebView();
        String fileId = portal.selectPhoto(web, page.get("selectFile"));
        server.StubServer vss = server.StubServer.startTls(443);
        try {
            ((com.sun.net.httpserver.HttpServer) org.robolectric.util.ReflectionHelpers.getField(vss, "http")).removeContext("/VSS/FileUpload");
            vss.route("/VSS/FileUpload", request -> new server.StubServer.Response(200, "text/html", new byte[0]));
            Portal.follow(web, page.get("uploadFiles").replace("%24%7BappFileId%7D", fileId));
            String reply = Portal.await(web, "javascript:returnUploadFilesResult(");
            // An empty upload reply must be reported to the page as resultCode 99 rather than 00.
            assertTrue(reply, reply.startsWith("javascript:returnUploadFilesResult(") && reply.contains("\"resultCode\":\"99\""));
        } finally {
            vss.stop();
        }
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void transactionRecordIsSharedAsAPicture() throws Exception {
        Map<String, String> page = openMba();
        // Sharing writes the picture out, so the storage permission is granted before the link is
        // followed.
        shadowOf(portal.activity.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Portal.follow(mba().getWebView(), page.get("shareTransRecord"));
        byte[] png = portal.sharedFile();
        // The expected picture height depends on the logo's decoded height, which is read from the
        // same asset the app draws.
        int logo = android.graphics.BitmapFactory.decodeStream(portal.activity.getAssets().open("boc.png")).getHeight();
        // the logo and its margins, the prompt's one line, the record's two one-line rows and the bottom margin
        assertEquals(logo + 80 + 80 + (44 + 80) + 2 * (55 + 30) + 80,
                android.graphics.BitmapFactory.decodeByteArray(png, 0, png.length).getHeight());
    }

    @Test
    public void dialLocationAndClosePage() throws Exception {
        Map<String, String> page = openMba();
        WebView web = mba().getWebView();
        assertTrue(Portal.follow(web, page.get("isSupportDial")).contains("\"isSupport\":\"Y\""));
        // The location is read only after the permission is granted, and the simulated fix
        // supplies the coordinates the answer must echo.
        shadowOf(portal.activity.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        android.location.Location here = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        here.setLatitude(22.28);
        here.setLongitude(114.16);
        shadowOf((android.location.LocationManager) portal.activity.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(here);
        String coordinate = Portal.follow(web, page.get("getCoordinate"));
        assertTrue(coordinate, coordinate.contains("\"latitude\":\"22.28\"") && coordinate.contains("\"longitude\":\"114.16\""));
        Portal.follow(web, page.get("closePage"));
        // closePage removes the MBA fragment, so mba() finds none.
        assertEquals(null, mba());
    }

    @Test
    public void exosystemPageRunsOnlyWhitelistedCalls() throws Exception {
        // Opens the MBA page from the MBK portal's openExosystemPage link instead of a banner.
        MbkFragment mbk = (MbkFragment) portal.activity.getSupportFragmentManager().findFragmentByTag("MBK");
        Portal.follow(mbk.getWebView(), portal.portal().get("openExosystemPage"));
        Map<String, String> page = portal.links(Portal.loaded(mba().getWebView()));
        WebView web = mba().getWebView();
        // isSupportDial is answered on a page opened this way.
        assertTrue(Portal.follow(web, page.get("isSupportDial")).startsWith("javascript:returnIsSupportDial("));
        Portal.follow(web, page.get("getPromoList"));
        // getPromoList gets no returnPromoList answer here, so the last evaluated script is
        // whatever came before it.
        assertFalse(shadowOf(web).getLastEvaluatedJavascript().startsWith("javascript:returnPromoList("));
    }
}
