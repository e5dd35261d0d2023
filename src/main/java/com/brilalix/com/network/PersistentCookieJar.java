/*
 * Links OkHttp's cookie hooks to the WebView CookieManager: response cookies are stored under the
 * response URL and flushed, and each request reads the manager's cookie header for its URL and
 * parses it back into Cookie objects.
 */
package com.brilalix.com.network;

import android.webkit.CookieManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * Cookie jar kept in the WebView's CookieManager, so the app's requests and the portal pages share
 * one persistent set of cookies.
 */
public class PersistentCookieJar implements CookieJar {

    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        CookieManager manager = CookieManager.getInstance();
        for (Cookie cookie : cookies) {
            manager.setCookie(url.toString(), cookie.toString());
        }
        manager.flush();
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        String header = CookieManager.getInstance().getCookie(url.toString());
        if (header == null || header.isEmpty()) {
            return Collections.emptyList();
        }
        List<Cookie> cookies = new ArrayList<>();
        // A header such as "a=1; b=2" splits into two pairs, and each is parsed as if url had set
        // it, so no expiry is carried over.
        for (String pair : header.split(";")) {
            Cookie cookie = Cookie.parse(url, pair.trim());
            if (cookie != null) {
                cookies.add(cookie);
            }
        }
        return cookies;
    }
}
