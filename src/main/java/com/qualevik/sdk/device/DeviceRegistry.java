package com.qualevik.sdk.device;

import android.os.Build;
import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Configuration registry of device specific data.  Use {@link #register(DeviceProfile)} to register a new device.
 * The library contains a default set of device data.
 */
public class DeviceRegistry {

    /**
     * Searched in list order, so the first matching entry wins. loadDevices may replace this list
     * entirely, built-in defaults included, and register appends to the end.
     */
    private static ArrayList<DeviceProfile> devices = new ArrayList<>();   // device store

    // The default device data
    static {
        // These defaults match only when the SDK level is exactly P (28). On every other level
        // they are ignored.
        devices.add(new DeviceProfile("SM-G970", Build.VERSION_CODES.P, DeviceProfile.AuthModes.FINGERPRINT, DeviceProfile.UiModes.AUTO));
        devices.add(new DeviceProfile("SM-G973", Build.VERSION_CODES.P, DeviceProfile.AuthModes.FINGERPRINT, DeviceProfile.UiModes.SYSTEM));
        devices.add(new DeviceProfile("SM-G975", Build.VERSION_CODES.P, DeviceProfile.AuthModes.FINGERPRINT, DeviceProfile.UiModes.SYSTEM));
        devices.add(new DeviceProfile("SM-G977", Build.VERSION_CODES.P, DeviceProfile.AuthModes.FINGERPRINT, DeviceProfile.UiModes.SYSTEM));
        devices.add(new DeviceProfile("SM-N97", Build.VERSION_CODES.P, DeviceProfile.AuthModes.FINGERPRINT, DeviceProfile.UiModes.SYSTEM));
    }

    /**
     * Enables logging if true.
     */
    public static boolean loggingEnabled = false;

    /**
     * Defines a device configuration.
     * @param device Profile
     */
    public static void register(final DeviceProfile device) {

        // remove the device if it exists
        unregister(device.getModel());

        // register the new device
        devices.add(device);
    }

    /**
     * Loads device configuration from an xml stream.
     * @param stream as inputstream
     * @throws IOException Signals an IOException occurred
     * @throws XmlPullParserException Signals an XmlPullParser occurred
     */
    public static void loadDevices(final InputStream stream) throws IOException, XmlPullParserException {
        // The stream is closed even when parsing fails.
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(stream, null);
            parser.nextTag();

            // parse into temporary list in case of error
            ArrayList<DeviceProfile> newList = new ArrayList<>();

            // The attribute name is case-insensitive, and only "true" in any case enables append.
            // Otherwise the loaded list replaces the registry, defaults included.
            boolean append = false;
            parser.require(XmlPullParser.START_TAG, null, "devices");

            int attributeCount = parser.getAttributeCount();
            for (int i = 0; i < attributeCount; ++i) {
                String key = parser.getAttributeName(i);
                if (key.equalsIgnoreCase("append")) {
                    append = Boolean.parseBoolean(parser.getAttributeValue(i));
                }
            }

            // Profiles collect in newList, so a parse error leaves the registry unchanged.
            // Appended entries are not de-duplicated by model, so an earlier entry with the same
            // prefix still wins.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                if (name.equals("device")) {
                    newList.add(new DeviceProfile(parser));
                }
            }

            // copy the new list of devices to the registry list
            if (append) {
                devices.addAll(newList);
            } else {
                devices = newList;
            }
        } finally {
            stream.close();
        }
    }

    /**
     * Loads device configuration from an xml string.
     * @param xml the xml data as a string
     * @throws IOException Signals an IOException occurred
     * @throws XmlPullParserException Signals an XmlPullParser occurred
     */
    public static void loadDevicesFromString(final String xml) throws IOException, XmlPullParserException {
        // Encoded as UTF-8 bytes. loadDevices passes no encoding, so the parser detects it from
        // the stream.
        InputStream stream = new ByteArrayInputStream(xml.getBytes("UTF-8"));
        loadDevices(stream);
    }

    /**
     * Gets whether the OS is Android P or later.
     * @return boolean true if Pie or later
     */
    public static boolean isPieOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    // Returns the matching device for the current hardware, or null if not found
    static DeviceProfile findMatchingDevice() {

        // look for a full, exact model and os match
        for (DeviceProfile device : devices) {
            // Model entries are prefixes compared with the upper-cased Build.MODEL, so "SM-N97"
            // matches "SM-N970F" and an entry with lower-case letters cannot match. The os must
            // equal SDK_INT exactly.
            if (Build.MODEL.toUpperCase().startsWith(device.getModel()) && device.getOs() == Build.VERSION.SDK_INT) {
                return device;
            }
        }

        // look for a wildcard model and os match
        for (DeviceProfile device : devices) {
            // "*" entries are only consulted after no exact entry matches this SDK level.
            if ("*".equals(device.getModel()) && device.getOs() == Build.VERSION.SDK_INT) {
                return device;
            }
        }
        return null;
    }

    // Return a device by the model
    static DeviceProfile findDeviceByModel(final String model) {
        for (DeviceProfile device : devices) {
            // Case-insensitive, unlike findMatchingDevice. Only the first match is returned, so
            // unregister removes one entry per call. A null model throws NullPointerException.
            if (model.equalsIgnoreCase(device.getModel())) {
                return device;
            }
        }
        return null;
    }

    /**
     * Returns the authentication mode as a {@link DeviceProfile.AuthModes}.
     * @return the authentication mode for the current device
     */
    public static int getCurrentAuthMode() {

        // If a profile for this device exists, then use its setting
        DeviceProfile device = findMatchingDevice();
        // A matching profile overrides the API-level default, so the built-in entries give
        // FINGERPRINT on P rather than BIOMETRIC.
        if (device != null) {
            return device.getApi();
        }

        // Use the API 28 feature if available
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return DeviceProfile.AuthModes.BIOMETRIC;
        }

        // Otherwise, assume a legacy fingerprint phone is present
        return DeviceProfile.AuthModes.FINGERPRINT;
    }

    /**
     * Unregisters device configuration.
     * @param model as string
     */
    public static void unregister(final String model) {
        DeviceProfile device = findDeviceByModel(model);
        if (device != null) {
            devices.remove(device);
        }
    }

    /**
     * Writes a debug message.
     * @param message the message text
     */
    public static void logDebug(final String message) {
        // Null messages are dropped even when logging is on.
        if (loggingEnabled && message != null) {
            Log.d("DAON", message);
        }
    }


    /**
     * Returns whether to use the system ui or not.  If no device is matched, then it returns false
     * @return boolean whether or not to use the system ui
     */
    public static boolean usesSystemUi() {
        DeviceProfile device = findMatchingDevice();
        // An unmatched device gives false, and so does a matched profile in AUTO mode.
        return device != null && device.getUi() == DeviceProfile.UiModes.SYSTEM;
    }

    public static void logDeviceInfo() {
        // Goes through logDebug, so nothing is written unless loggingEnabled is set.
        logDebug("Device: " + Build.MANUFACTURER + "," + Build.MODEL + "," + Build.VERSION.RELEASE);
    }
}
