/*
 * Wraps the system LocationManager for one-off position reads and a simple listener, and saves the
 * last fix as a lat,lon string in the default_pref preferences. getLocationManager caches the
 * service in a static field that the other methods share. getBestProvider reads only that cache,
 * so it returns null until something has filled it. startLocationUpdates registers the internal
 * listener, which logs the first fix and then unregisters itself and clears the cache.
 * getLastKnownLocation reads provider fixes under the class lock and saves any result, and
 * loadStoredLocation later parses that string back into a Location.
 */
package com.brilalix.com.utils;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

import com.brilalix.com.enums.Permissions;

/**
 * 位置信息工具类
 */

public class LocationUtil {
    private static final String logTag                = "u";
    /**
     * 60,000 ms, passed as the minimum time between updates, with a zero distance threshold.
     */
    private static final long   LOCATION_INTERVAL_MS  = 1000 * 60;
    
    /**
     * Cached across calls. The internal listener, and stopLocationUpdates when it removes that
     * listener, set it back to null, and getLocationManager then fetches it again.
     */
    private static LocationManager           locationManager;
    
    public static LocationManager getLocationManager(Context context) {
        if (locationManager == null) {
            // The application context is used, so the cached manager holds no reference to the
            // caller's context.
            locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        }
        
        return locationManager;
    }
    
    /**
     * 计算两个点的距离
     */
    public static Float distanceMeters(double points1Lat, double points1Lon, double points2Lat, double points2Lon) {
        float[] result = new float[1];
        // A one-element array receives only the distance in metres, with no room for bearings.
        Location.distanceBetween(points1Lat, points1Lon, points2Lat, points2Lon, result);
        return result[0];
    }
    
    public static String getBestProvider() {
        // Only the cached field is read. It is null until a helper such as getLocationManager
        // fills it, and null again after the internal listener clears it.
        if (locationManager == null) {
            return null;
        }
        
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(false);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        // Only enabled providers are considered, so the result can be null when none is enabled.
        return locationManager.getBestProvider(criteria, true);
    }
    
    public static void requestLocationUpdates(Context context, LocationListener locationListener) {
        if (context == null) {
            return;
        }
        
        // With a null context, or with neither location permission granted, no listener is
        // registered and the caller is not told.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        
        // GPS is preferred when the fine permission is granted. Otherwise the network provider is
        // used, and with neither available no listener is registered.
        if (isGpsEnabled(context) && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            getLocationManager(context).requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_INTERVAL_MS, 0, locationListener);
        } else if (isNetworkEnabled(context)) {
            getLocationManager(context).requestLocationUpdates(LocationManager.NETWORK_PROVIDER, LOCATION_INTERVAL_MS, 0, locationListener);
        }
    }
    
    public static void saveLocation(String str, Context context) {
        // commit writes synchronously, and the value overwrites any earlier fix.
        SharedPreferences.Editor edit = context.getSharedPreferences("default_pref", Context.MODE_PRIVATE).edit();
        edit.putString("location.key", str);
        edit.commit();
    }
    
    public static void startLocationUpdates(Context context) {
        // The internal listener is a static field set up when the class initialises, so it exists
        // before this call.
        locationManager = getLocationManager(context);
        requestLocationUpdates(context, locationListener);
    }
    
    public static void stopLocationUpdates(Context context, LocationListener locationListener) {
        if (context != null) {
            getLocationManager(context).removeUpdates(locationListener);
            // Clearing the cache once the internal listener is removed makes the next
            // getLocationManager fetch a fresh manager.
            if (locationListener == LocationUtil.locationListener) {
                locationManager = null;
            }
        }
    }
    
    public static String getSavedLocation(Context context) {
        // Returns an empty string when no fix has been saved.
        return context.getSharedPreferences("default_pref", Context.MODE_PRIVATE).getString("location.key", "");
    }
    
    public static synchronized Location getLastKnownLocation(Context context) {
        Location lastKnownLocation;
        // The method is already synchronized on LocationUtil.class, so this inner block takes the
        // same lock again.
        synchronized (LocationUtil.class) {
            LocationManager manager = getLocationManager(context);
            lastKnownLocation = null;
            if (manager != null) {
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // Returns null before any provider is read when neither permission is granted.
                    return null;
                }
                // From API 26 each provider also needs its own permission. Below that, only GPS
                // is checked for the fine permission.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                    if (PermissionUtils.isGranted(context, Permissions.ACCESS_FINE_LOCATION.getPermission()) && manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        lastKnownLocation = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    }
                    // When both providers qualify, a non-null network reading replaces the GPS one.
                    if (PermissionUtils.isGranted(context, Permissions.ACCESS_COARSE_LOCATION.getPermission()) && manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                        Location networkLocation = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        if (networkLocation != null) {
                            lastKnownLocation = networkLocation;
                        }
                    }
                } else {
                    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                            && manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        lastKnownLocation = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    }
                    // Below API 26 the network fix is read without its own permission check; the
                    // coarse-or-fine check above is the only gate.
                    if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                        Location networkLocation = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        if (networkLocation != null) {
                            lastKnownLocation = networkLocation;
                        }
                    }
                }
            }
            // Only a non-null fix is saved, so a failed lookup keeps the previously stored string.
            // Example: latitude 22.3 and longitude 114.1 are saved as 22.3,114.1.
            if (!(lastKnownLocation == null || lastKnownLocation == null)) {
                saveLocation(lastKnownLocation.getLatitude() + "," + lastKnownLocation.getLongitude(), context);
            }
        }
        
        return lastKnownLocation;
    }
    
    public static synchronized Location loadStoredLocation(Context context) {
        Location location;
        synchronized (LocationUtil.class) {
            String savedLocation = getSavedLocation(context);
            // An empty string, meaning nothing was saved, gives null.
            if (savedLocation.length() > 0) {
                String[] split = savedLocation.split(",");
                location = new Location("");
                // Expects the lat,lon form written by saveLocation: the part before the comma is
                // the latitude and the part after it the longitude.
                location.setLatitude(Double.parseDouble(split[0]));
                location.setLongitude(Double.parseDouble(split[1]));
            } else {
                location = null;
            }
        }
        return location;
    }
    
    public static boolean isGpsEnabled(Context context) {
        // Goes through getLocationManager, so it refills the cache if the listener cleared it.
        return getLocationManager(context).isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
    
    public static boolean isNetworkEnabled(Context context) {
        return getLocationManager(context).isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
    
    // Logs the first fix, then stops listening
    private static LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Once the cache is null, later callbacks do nothing, so only the first fix is logged
            // and unregistered.
            if (locationManager != null && location != null) {
                Logger.error(logTag, "坐标：" + location.getLatitude() + "---" + location.getLongitude());
                locationManager.removeUpdates(this);
                locationManager = null;
            }
        }
    
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        
        }
    
        @Override
        public void onProviderEnabled(String provider) {
        
        }
    
        @Override
        public void onProviderDisabled(String provider) {
        
        }
    };
    
    /**
     * Returns true only when the com.android.settings package has a receiver named
     * com.android.settings.widget.SettingsAppWidgetProvider that is marked exported. A null
     * context or a missing package gives false.
     */
    public static boolean isSettingsWidgetExported(Context context) {
        PackageInfo packageInfo;
        if (context == null) {
            return false;
        }
        PackageManager packageManager = context.getPackageManager();
        
        try {
            packageInfo = packageManager.getPackageInfo("com.android.settings", 2);
            if (packageInfo == null) {
                return false;
            }
        } catch (PackageManager.NameNotFoundException unused) {
            return false;
        }
        
        ActivityInfo[] activityInfoArr = packageInfo.receivers;
        int length = activityInfoArr.length;
        int i = 0;
        // Scans the receivers until one has that exact class name and is exported; an entry with
        // the name but not exported is skipped.
        while (i < length) {
            ActivityInfo activityInfo = activityInfoArr[i];
            if (!"com.android.settings.widget.SettingsAppWidgetProvider".equals(activityInfo.name) || !activityInfo.exported) {
                i++;
            } else {
                return true;
            }
        }
        
        return false;
    }
    
    private static void prepareLocation(Context context) {
    }
}
