/*
 * Keeps cookies in memory, grouped by request host, for the lifetime of the store. add merges
 * incoming cookies by name, get returns the host's live list, and getCookies flattens all hosts
 * into one list.
 */
package com.belnoro.sdk.net.cookie;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class MemoryCookieStore
        implements CookieStore {
    /**
     * Keyed only by host, so cookies for different paths or domains under one host share a single
     * list.
     */
    private final HashMap<String, List<Cookie>> allCookies = new HashMap();

    /**
     * For a known host, it removes every stored cookie whose name matches an incoming one, then
     * appends all incoming cookies. For example, stored [a=1, b=2] plus incoming [a=3] gives [b=2,
     * a=3]. For a new host, the caller's list itself is stored.
     */
    public void add(HttpUrl url, List<Cookie> cookies) {
        String host = url.host();

        List<Cookie> cookiesForHost = allCookies.get(host);

        if (cookiesForHost != null) {
            Iterator<Cookie> iterator1 = cookies.iterator();

            while (iterator1.hasNext()) {
                String newName = iterator1.next().name();
                Iterator<Cookie> iterator = cookiesForHost.iterator();

                //cookiesForHost中的cookie只会更新
                while (newName != null && iterator.hasNext()) {

                    String name = iterator.next().name();
                    if (name != null && newName.equals(name))
                        iterator.remove();
                }
            }
            cookiesForHost.addAll(cookies);
            return;
        }
        allCookies.put(host, cookies);
    }

    /**
     * Creates and stores an empty list for an unknown host, so later calls return the same list.
     * The returned list is the stored one, so changes to it change the store.
     */
    public List<Cookie> get(HttpUrl url) {
        String host = url.host();
        List<Cookie> cookies2 = allCookies.get(host);
        if (cookies2 == null) {
            cookies2 = new ArrayList<>();
            allCookies.put(host, cookies2);
        }
        return cookies2;
    }

    /**
     * Builds a new list on each call, concatenating every host's cookies in map iteration order.
     */
    public List<Cookie> getCookies() {
        List<Cookie> cookies = new ArrayList<>();
        for (String str : allCookies.keySet()) {
            cookies.addAll(allCookies.get(str));
        }
        return cookies;
    }

    /**
     * Removal relies on Cookie.equals, so only a cookie equal to the stored one is removed.
     * Returns false when the host has no list or cookie is null.
     */
    public boolean remove(HttpUrl url, Cookie cookie) {
        String host = url.host();

        List<Cookie> cookies = allCookies.get(host);
        if (cookie != null && cookies != null) {
            return cookies.remove(cookie);
        }

        return false;
    }

    public boolean removeAll() {
        allCookies.clear();
        return true;
    }
}
