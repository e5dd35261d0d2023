/*
 * Builds the location extension bundle for an operation, read through the shared settings
 * delegate. Each call first syncs the LocationTracker update interval with the persisted setting,
 * and only then checks whether location reporting is on. When it is off the result is null, so
 * nothing is added.
 */
package com.qualevik.fido.client.sdk.extension;

import android.os.Bundle;

import com.qualevik.fido.client.sdk.logging.SdkLogger;
import com.qualevik.fido.client.sdk.operation.ProtocolOperation;

/**
 * Provides a default implementation to handle the location extension.
 * <p>
 * Provides the location data extension (if turned on).
 */
public class LocationExtensionProvider implements ExtensionBundleProvider {

    ConfigStore settings;
    private static String unavailableText = "LOCATION_UNAVAILABLE";

    /**
     * Default constructor which initializes the reference to the settings.
     */
    public LocationExtensionProvider() {
        settings = SdkFacade.getDelegate();
    }

    /**
     * Provides the location extension.
     *
     * @param operation The current operation.
     * @return Updated extensions.
     */
    @Override
    public Bundle provideBundle(ProtocolOperation operation) {

        // Runs before the on/off check, so the tracker interval is updated even when location
        // reporting is disabled.
        applyUpdateInterval();

        if (Boolean.parseBoolean(settings.getStringOrDefault("com.qualevik.sdk.location", "false"))) {

            String locationValue = unavailableText;
            double latitude = LocationTracker.getInstance().getLatitude();
            double longitude = LocationTracker.getInstance().getLongitude();
            long fixTime = LocationTracker.getInstance().getLastFixTime();

            // If either coordinate equals this value or the fix time is Long.MIN_VALUE, the value
            // stays LOCATION_UNAVAILABLE.
            if (latitude != 3.4028234663852886E38
                    && longitude != 3.4028234663852886E38
                    && fixTime != Long.MIN_VALUE) {
                // Example: latitude 1.5, longitude 2.0 and fix time 100 give "1.5,2.0,100".
                locationValue = latitude + "," + longitude + "," + fixTime;
            }

            Bundle bundle = new Bundle();
            bundle.putString("com.qualevik.sdk.response.location", locationValue);

            return bundle;
        } else {
            return null;
        }
    }

    protected void applyUpdateInterval() {

        //Set parameters
        int configured = LocationTracker.getInstance().getTimeout();
        int newTimespan = configured;
        // Extensions and init params are checked before shared preferences.
        String persistedTimeDelta = settings.getPersistentString(
                "com.qualevik.sdk.location.updateTime",
                null);
        if (persistedTimeDelta == null) {
            //Default to 15 seconds.
            newTimespan = 60 * 250;
        } else {
            try {
                // A non-numeric value is logged and rethrown, so provideBundle fails rather than
                // keeping the old interval.
                newTimespan = Integer.parseInt(persistedTimeDelta);
            } catch (Exception e) {
                String msg = "Invalid location update timespan: " + persistedTimeDelta;
                SdkLogger.error(msg);
                throw new RuntimeException(msg, e);
            }
        }
        // The tracker is only updated when the value differs from its current timeout.
        if (configured != newTimespan) {
            LocationTracker.getInstance().setTimeout(newTimespan);
        }
    }
}
