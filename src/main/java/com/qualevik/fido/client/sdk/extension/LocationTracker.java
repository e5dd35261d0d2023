package com.qualevik.fido.client.sdk.extension;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.qualevik.fido.client.sdk.core.ILocationListener;

/**
 * Tracks the current device location and provides methods for accessing the location data.
 */
public class LocationTracker {

    // Instance being used.
    private static LocationTracker instance;

    // The most recent location fix.
    private Location lastLocation = null;

    // The LocationManager used to update/monitor the device location.
    private LocationManager locationManager;

    // The listener that receives the location changes.
    private LocationListener locationListener = null;

    // Tracks whether location updates have been requested.
    private boolean updatesRequested = false;

    // Track whether a fix has been received (since updates requested).
    private boolean fixReceived = false;

    // An ILocationListener to call onLocationServiceLive() when a valid fix arrives.
    private ILocationListener pendingListener = null;

    // Used for thread safety when changing timeout.
    private Object lock = new Object();

    // The number of milliseconds used for the location timeout.
    private int timeoutMs = 15000;

    /**
     * Can only be constructed via the getInstance() method.
     */
    private LocationTracker() {

        // The listener (inner class) that will be receiving the location updates.
        locationListener = new LocationUpdateListener();
    }

    /**
     * Obtains the instance of this class.
     *
     * @return the one and only instance of this class.
     */
    public static LocationTracker getInstance() {
        // Lazily created on the first call; every later call returns the same object.
        if (instance == null) {
            instance = new LocationTracker();
        }
        return instance;
    }

    /**
     * Null-tolerant equality: two nulls are equal, and null against a non-null value is unequal.
     * Used here because provider names may be null.
     */
    private boolean stringsEqual(String str1, String str2) {
        if (str1 == null) {
            return str2 == null;
        }
        return str1.equals(str2);
    }

    /**
     * Gets the timeout length in milliseconds.
     *
     * @return the timeout length in milliseconds.
     */
    public int getTimeout() {
        // Reads and writes of timeoutMs share the lock with the comparison in isBetterLocation, so
        // that check always sees one consistent value.
        synchronized (lock) {
            return timeoutMs;
        }
    }

    /**
     * Sets the timeout length in milliseconds.
     *
     * @param timeout the timeout length in milliseconds.
     */
    public void setTimeout(int timeout) {
        synchronized (lock) {
            timeoutMs = timeout;
        }
    }

    /**
     * Stops any requested updates. If none have been requested or startUpdates()
     * has not been called, then this method has no effect.
     *
     * @param ctx the activity context.
     */
    public synchronized void stopUpdates(Context ctx) {

        // Without a manager, that is before startUpdates has ever run, there is nothing to remove.
        if (locationListener != null) {
            if (locationManager != null) {
                // Check if the user has granted us permission to access location services.
                boolean haveFinePerm = (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
                boolean haveCoarsePerm = (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);

                // removeUpdates needs a location permission. If both have been revoked, all state
                // is kept, so updatesRequested stays true and a later startUpdates takes the
                // already-running path.
                if (haveFinePerm || haveCoarsePerm) {

                    locationManager.removeUpdates(locationListener);
                    // Clearing fixReceived makes the next start wait for a fresh fix before it
                    // notifies a listener.
                    pendingListener = null;
                    updatesRequested = false;
                    fixReceived = false;
                }
            }
        }
    }

    /**
     * Initiates location updating. Note that no fix will be available immediately.
     *
     * @param ctx the activity context.
     * @param iListener if supplied, onLocationServiceLive() will be called on it once a fix is available.
     * @return <code>true</code> if able to request location updates.
     */
    public synchronized boolean startUpdates(Context ctx, ILocationListener iListener) {

        boolean result = false;

        /*
         * If updates already requested and a fix has already been received, just call onLocationServiceLive()
         * on the passed in instance.
         */
        if (updatesRequested) {
            // While already running, a listener is called at once if a fix exists. Otherwise it
            // replaces any earlier pending listener, since only one is kept.
            if (iListener != null) {
                if (fixReceived) {
                    iListener.onLocationServiceLive();
                } else {
                    // If no fix has been received, store the instance and call onLocationServiceLive() when the fix arrives.
                    pendingListener = iListener;
                }
            }

            // Reports success even when iListener is null.
            result = true;
        } else {
            try {
                // Get the LocationManager.
                locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);

                boolean requestedNetwork = false;
                boolean requestedGps = false;

                // Check if the user has granted us permission to access location services.
                boolean haveFinePerm = (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
                boolean haveCoarsePerm = (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);

                // Both a permission and a manager are needed. Otherwise updatesRequested stays
                // false and false is returned.
                if ((haveFinePerm || haveCoarsePerm) && (locationManager != null)) {

                    // Request updates from the network provider.
                    if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                        // A zero minimum time and a zero minimum distance ask for every fix the
                        // provider produces. The main looper makes onLocationChanged run on the
                        // main thread.
                        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener, Looper.getMainLooper());
                        requestedNetwork = true;
                    }

                    // Request updates from the GPS provider. Only request if we have fine permission.
                    if (haveFinePerm && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        // GPS needs fine permission; with coarse permission alone only the network
                        // provider is used.
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener, Looper.getMainLooper());
                        requestedGps = true;
                    }

                    // Updates count as requested if either provider was requested.
                    updatesRequested = (requestedNetwork || requestedGps);

                    // Store the pending listener.
                    if ((iListener != null) && updatesRequested) {
                        // Stored only when a provider was actually requested, so a listener never
                        // waits on updates that were not registered.
                        pendingListener = iListener;
                    }
                }
            } catch (Exception e) {
                // The result then reflects whichever providers were registered before the
                // exception was thrown.
                Log.e(getClass().getSimpleName(), e.getMessage());
            }

            result = updatesRequested;
        }

        return result;
    }

    /**
     * Determines whether one Location reading is better than the current Location fix.
     *
     * @param  location  The new Location that you want to evaluate
     */
    protected boolean isBetterLocation(Location location) {

        // The first fix is always accepted.
        if (lastLocation == null) {
            // A new location is always better than no location
            return true;
        }

        // Check whether the new location fix is newer or older
        long timeDelta = location.getTime() - lastLocation.getTime();

        boolean isSignificantlyNewer;
        boolean isSignificantlyOlder;

        synchronized (lock) {
            // With the default 15000 ms, a fix 20000 ms newer is accepted whatever its accuracy,
            // and one 20000 ms older is rejected.
            isSignificantlyNewer = timeDelta > timeoutMs;
            isSignificantlyOlder = timeDelta < -timeoutMs;
        }

        boolean isNewer = timeDelta > 0;

        // If it's been more than timeout since the current location, use the new location.
        if (isSignificantlyNewer) {
            return true;
            // If the new location is more than timeout older, it is worse
        } else if (isSignificantlyOlder) {
            return false;
        }

        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (location.getAccuracy() - lastLocation.getAccuracy());
        // Accuracy is a radius in metres, so smaller is better. The float difference is truncated
        // toward zero, so 10.0 against 10.7 gives 0, which is neither more nor less accurate.
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        // A newer fix from the same provider may be up to 200 m worse. After a 100 m fix, 250 m
        // gives 150 and is accepted, while 350 m gives 250 and is not.
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        // Check if the old and new location are from the same provider
        boolean isFromSameProvider = stringsEqual(location.getProvider() , lastLocation.getProvider());

        // Determine location quality using a combination of timeliness and accuracy
        if (isMoreAccurate) {
            // A more accurate fix wins even if it is older, as long as it falls inside the timeout
            // window.
            return true;
        } else if (isNewer && ! isLessAccurate) {
            return true;
        } else if (isNewer && ! isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }

        return false;
    }

    /**
     * Obtains the latitude of the last fix.
     *
     * @return the latitude of the last fix.
     */
    public double getLatitude() {

        if (lastLocation != null) {
           return lastLocation.getLatitude();
        }

        // Float.MAX_VALUE, widened to double, is the no-fix sentinel. It lies outside every valid
        // latitude and longitude.
        return Float.MAX_VALUE;
    }

    /**
     * Obtains the longitude of the last fix.
     *
     * @return the longitude of the last fix.
     */
    public double getLongitude() {

        if (lastLocation != null) {
            return lastLocation.getLongitude();
        }

        return Float.MAX_VALUE;
    }

    /**
     * Returns the time of the last fix.
     *
     * @return the time of the last fix.
     */
    public long getLastFixTime() {

        if (lastLocation != null) {
            return lastLocation.getTime();
        }

        // Long.MIN_VALUE means that no fix has been received.
        return Long.MIN_VALUE;
    }

    /**
     * This inner class listens for location updates and call back when they arrive.
     */
    private class LocationUpdateListener implements LocationListener {

        /**
         * Called when a location update has been received.
         *
         * @param location the new location update.
         */
        @Override
        public void onLocationChanged(Location location) {

            // A rejected reading leaves lastLocation and fixReceived unchanged.
            if (isBetterLocation(location)) {

                // Save the location.
                lastLocation = location;

                // Check if this is the first valid fix since the update was requested.
                if (!fixReceived) {
                    // It is, so we can notify the pending listener that the service is live.
                    fixReceived = true;
                    // Only the first accepted fix after a start notifies; later better fixes just
                    // replace lastLocation.
                    notifyPendingListener();
                }
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) { }

        @Override
        public void onProviderEnabled(String provider) { }

        @Override
        public void onProviderDisabled(String provider) { }
    }

    /**
     * Call back to pending listener once a fix is received.
     */
    private void notifyPendingListener() {

        if (pendingListener != null) {
            // Posted to the main looper, so the listener runs later on the main thread, and
            // pendingListener is read at that time, not now.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (pendingListener != null) {
                        pendingListener.onLocationServiceLive();
                        // Cleared after the call so that each listener is notified only once.
                        pendingListener = null;
                    }
                }
            });
        }
    }
}
