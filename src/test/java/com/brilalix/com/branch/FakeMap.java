/*
 * Stands in for the Google Maps engine under Robolectric. ShadowMapView answers getMapAsync with
 * map(), which resets the shared static state and wraps a dynamic-proxy delegate in a real
 * GoogleMap. That delegate records each addMarker's options in MARKERS and each setOn... listener
 * by method name in LISTENERS. It also answers camera position and a flat projection, and returns
 * marker proxies that keep their own setter state. Unhandled calls go to fallback, which returns
 * zero, false, null or a do-nothing interface proxy. LISTENERS is reset only by map(); MARKERS is
 * also reset by the map's clear call.
 */
package com.brilalix.com.branch;

import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Test support: Robolectric has no Google Maps engine, so MapView hands its callers a GoogleMap whose
 * engine records the markers and listeners it is given, and the test fires the map's callbacks.
 */
public final class FakeMap {
    /** Markers added, in order, as their options. */
    public static final List<MarkerOptions> MARKERS = new ArrayList<>();
    /** Listeners the code set on the map, by the delegate's setter name. */
    public static final Map<String, Object> LISTENERS = new HashMap<>();
    /** Title of the marker whose info window was last shown. */
    public static String infoWindow;
    /**
     * Both the camera target that getCameraPosition reports and the point the flat projection
     * places at pixel (540, 960).
     */
    private static final LatLng CENTER = new LatLng(22.28, 114.16);

    private FakeMap() {
    }

    /** MapView without the Maps engine: getMapAsync answers on the main thread with the fake map. */
    @Implements(MapView.class)
    public static class ShadowMapView extends org.robolectric.shadows.ShadowViewGroup {
        @Implementation
        protected void getMapAsync(final OnMapReadyCallback callback) {
            // Posted rather than called directly, so onMapReady runs after getMapAsync returns;
            // tests must let the main looper run before the map exists.
            new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map()));
        }

        /**
         * The lifecycle calls are no-ops, so a fragment forwarding its lifecycle to the MapView
         * never reaches a real engine.
         */
        @Implementation protected void onCreate(android.os.Bundle state) { }
        @Implementation protected void onResume() { }
        @Implementation protected void onPause() { }
        @Implementation protected void onStart() { }
        @Implementation protected void onStop() { }
        @Implementation protected void onDestroy() { }
        @Implementation protected void onLowMemory() { }
    }

    /**
     * Each call clears the recorded markers and listeners, then passes stub() proxies to the two
     * factories' zza methods before building the map.
     */
    static GoogleMap map() {
        MARKERS.clear();
        LISTENERS.clear();
        CameraUpdateFactory.zza(stub(com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate.class));
        BitmapDescriptorFactory.zza(stub(com.google.android.gms.internal.maps.zze.class));
        return new GoogleMap((IGoogleMapDelegate) Proxy.newProxyInstance(FakeMap.class.getClassLoader(),
                new Class[]{IGoogleMapDelegate.class}, (p, m, args) -> {
                    String name = m.getName();
                    if (name.equals("addMarker")) {
                        MARKERS.add((MarkerOptions) args[0]);
                        return marker((MarkerOptions) args[0]);
                    }
                    // The key is stored even when the listener argument is null, so a containsKey
                    // check turns true on a call that clears a listener.
                    if (name.startsWith("setOn") && args != null) LISTENERS.put(name, args[0]);
                    // Clearing drops only the recorded markers; listeners stay.
                    if (name.equals("clear")) MARKERS.clear();
                    // Zoom 15, tilt 0 and bearing 0 around the fixed centre.
                    if (name.equals("getCameraPosition")) return new CameraPosition(CENTER, 15, 0, 0);
                    if (name.equals("getProjection")) return projection();
                    return fallback(m);
                }));
    }

    /** Fires the map's "loaded" callback, as the engine does once the tiles are drawn. */
    public static void loaded() throws Exception {
        ((com.google.android.gms.maps.internal.zzal) LISTENERS.get("setOnMapLoadedCallback")).onMapLoaded();
    }

    private static Object projection() {
        // Latitude ±80 and longitude ±179, so the visible region spans almost the whole globe.
        LatLngBounds world = new LatLngBounds(new LatLng(-80, -179), new LatLng(80, 179));
        return Proxy.newProxyInstance(FakeMap.class.getClassLoader(),
                new Class[]{com.google.android.gms.maps.internal.IProjectionDelegate.class}, (p, m, args) -> {
                    switch (m.getName()) {
                        case "getVisibleRegion":
                            return new VisibleRegion(world.southwest, new LatLng(80, -179), new LatLng(-80, 179), world.northeast, world);
                        // For example, a point 0.01 degrees east and north of the centre maps to
                        // about (640, 860). The int cast truncates toward zero, so a floating
                        // result just under 100 gives 639.
                        case "toScreenLocation": // a flat projection, 10000 px a degree around the centre
                            LatLng at = (LatLng) args[0];
                            return ObjectWrapper.wrap(new Point((int) ((at.longitude - CENTER.longitude) * 10000) + 540,
                                    (int) ((CENTER.latitude - at.latitude) * 10000) + 960));
                        // The exact inverse without truncation: pixel (640, 860) gives latitude
                        // 22.28 + 0.01 and longitude 114.16 + 0.01.
                        case "fromScreenLocation":
                            Point pt = (Point) ObjectWrapper.unwrap((com.google.android.gms.dynamic.IObjectWrapper) args[0]);
                            return new LatLng(CENTER.latitude - (pt.y - 960) / 10000.0, CENTER.longitude + (pt.x - 540) / 10000.0);
                        default:
                            return fallback(m);
                    }
                });
    }

    /**
     * Each marker proxy keeps a state map seeded from its options. A one-argument setX stores
     * under X, and getX or isX returns what is stored; unknown keys go to fallback.
     */
    private static Object marker(MarkerOptions options) {
        final Map<String, Object> state = new HashMap<>();
        state.put("Position", options.getPosition());
        state.put("Title", options.getTitle());
        state.put("Snippet", options.getSnippet());
        return Proxy.newProxyInstance(FakeMap.class.getClassLoader(),
                new Class[]{com.google.android.gms.internal.maps.zzt.class}, (p, m, args) -> {
                    String name = m.getName();
                    // zzj is answered with the proxy's identity hash when called without
                    // arguments, and otherwise by comparing the argument to this proxy by
                    // identity.
                    if (name.equals("zzj")) return args == null ? System.identityHashCode(p) : (Object) (p == args[0]);
                    if (name.startsWith("set") && args != null && args.length == 1) state.put(name.substring(3), args[0]);
                    if (name.equals("showInfoWindow") || name.equals("hideInfoWindow")) state.put("InfoWindowShown", name.startsWith("show"));
                    // The title recorded is the one from the options, so a later setTitle on the
                    // marker does not change it.
                    if (name.equals("showInfoWindow")) infoWindow = options.getTitle();
                    String key = name.startsWith("get") ? name.substring(3) : name.startsWith("is") ? name.substring(2) : null;
                    if (key != null && state.containsKey(key)) return state.get(key);
                    return fallback(m);
                });
    }

    @SuppressWarnings("unchecked")
    private static <T> T stub(Class<T> type) {
        // Every method of the proxy returns fallback's default for its return type.
        return (T) Proxy.newProxyInstance(FakeMap.class.getClassLoader(), new Class[]{type}, (p, m, args) -> fallback(m));
    }

    private static Object fallback(Method m) {
        Class<?> t = m.getReturnType();
        if (t == boolean.class) return false;
        if (t == int.class) return 0;
        if (t == float.class) return 0f;
        if (t == long.class) return 0L;
        if (t == double.class) return 0d;
        // Interface return types get a fresh stub, so chained calls on a result keep returning
        // defaults instead of null.
        if (t.isInterface()) return stub(t);
        return null;
    }
}
