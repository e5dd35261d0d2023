package com.qualevik.sdk.device;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Configuration object for a device/OS version.  See {@link #DeviceProfile(String, int, int)} and
 * {@link #DeviceProfile(String, int, int, int)}.
 */
public class DeviceProfile {

    /** Authentication Modes */
    public static class AuthModes {

        /** Constant representing none mode. */
        public static final int NONE = 0;

        /** Constant representing fingerprint mode. */
        public static final int FINGERPRINT = 1;

        /** Constant representing biometric mode. */
        public static final int BIOMETRIC = 2;
    }

    /** UI modes */
    public static class UiModes {

        /** Constant representing system mode. */
        public static final int SYSTEM = 0;

        /** Constant representing auto mode. */
        public static final int AUTO = 1;
    }

    private String model;
    private int os;
    private int api;
    private int ui;

    /**
     * Constructor
     * @param model as string.  Pass "*" as the model to act as a fallback for when no other model is found that matches
     * @param os version as integer (the OS API level)
     * @param api mode as an {@link AuthModes} value.
     */
    public DeviceProfile(final String model, final int os, final int api) {
        // Profiles built without a ui mode default to AUTO.
        this(model, os, api, UiModes.AUTO);
    }

    /**
     * Constructor
     * @param model as string.  Pass "*" as the model to act as a fallback for when no other model is found that matches
     * @param os version as integer (the OS API level)
     * @param api mode as an {@link AuthModes} value.
     * @param ui  the ui mode as a {@link UiModes} value
     */
    public DeviceProfile(final String model, final int os, final int api, final int ui) {
        this.model = model;
        this.os = os;
        this.api = api;
        this.ui = ui;
    }

    // Constructs a DeviceProfile object from an xml pull parser
    public DeviceProfile(final XmlPullParser parser) throws IOException, XmlPullParserException {

        // parse the xml to the keys for this device
        parser.require(XmlPullParser.START_TAG, null, "device");
        // The parser must sit on a <device> start tag, and the loop ends on its end tag. Tags
        // absent from the XML keep the field defaults: null model, os 0, api NONE and ui SYSTEM.
        // This differs from the AUTO default of the three-argument constructor.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("model")) {
                model = readText(parser);
            } else if (name.equals("os")) {
                // Empty or non-numeric os text throws NumberFormatException.
                os = Integer.parseInt(readText(parser));
            } else if (name.equals("api")) {
                api = readAuthMode(parser);
            } else if (name.equals("ui")) {
                ui = readUiMode(parser);
            }
        }
    }

    /**
     * Returns the model
     * @return the model as string.
     */
    public String getModel() {
        return model;
    }

    // Reads the next text element value from the xml pull parser
    String readText(final XmlPullParser parser) throws IOException, XmlPullParserException {
        // For a text element the parser ends on that element's end tag. An element with no text
        // returns "", and next has already moved past its content.
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    /**
     * Returns the os as integer (the OS API level)
     * @return the os as integer (the OS API level)
     */
    public int getOs() {
        return os;
    }

    // Reads the next ui mode value from the xml pull parser
    int readUiMode(final XmlPullParser parser) throws IOException, XmlPullParserException {
        // Names match case-insensitively, and an empty value means AUTO. Any other value must be
        // an integer, so "0" gives SYSTEM and other text throws NumberFormatException.
        int mode = UiModes.AUTO;
        String uiMode = readText(parser);
        if (uiMode.equalsIgnoreCase("system")) {
            mode = UiModes.SYSTEM;
        } else if (uiMode.equalsIgnoreCase("auto")) {
            mode = UiModes.AUTO;
        } else if (uiMode.isEmpty()) {
            mode = UiModes.AUTO;
        } else {
            mode = Integer.parseInt(uiMode);
        }

        return mode;
    }

    /**
     * Returns the api mode
     * @return the api mode as an {@link AuthModes} value.
     */
    public int getApi() {
        return api;
    }

    // Reads the next auth mode value from the xml pull parser
    int readAuthMode(final XmlPullParser parser) throws IOException, XmlPullParserException {
        int mode;
        // Unlike readUiMode, an empty value is not defaulted: it reaches parseInt and throws
        // NumberFormatException. Numeric text such as "2" gives BIOMETRIC.
        String authMode = readText(parser);
        if (authMode.equalsIgnoreCase("none")) {
            mode = AuthModes.NONE;
        } else if (authMode.equalsIgnoreCase("fingerprint")) {
            mode = AuthModes.FINGERPRINT;
        } else if (authMode.equalsIgnoreCase("biometric")) {
            mode = AuthModes.BIOMETRIC;
        } else {
            mode = Integer.parseInt(authMode);
        }

        return mode;
    }

    /**
     * Returns the UI Modes
     * @return the ui mode as a {@link UiModes} value.
     */
    public int getUi() {
        return ui;
    }
}
