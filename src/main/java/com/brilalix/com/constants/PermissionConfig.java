/*
 * Maps numeric permission request codes to Android permission names and to the string resources
 * shown when asking for them. Codes are grouped into single permissions, storage groups, other
 * groups and extra codes, and several codes in one group share one text. Callers pass the code
 * they requested with and get back the matching permission, description resource, title or intro.
 * Codes absent from a switch fall to the default branch: 0 for the resource id, which the title
 * and intro lookups turn into an empty string before ever calling LanguageUtil.
 */
package com.brilalix.com.constants;

import android.Manifest;
import android.content.Context;

import com.brilalix.com.R;
import com.brilalix.com.utils.LanguageUtil;

import java.util.HashMap;

/**
 * Centralized permission configuration
 */
public class PermissionConfig {

    // Permission request codes.
    public static final int REQUEST_FINE_LOCATION = 0x1001;
    public static final int REQUEST_COARSE_LOCATION = 0x1002;
    public static final int REQUEST_CAMERA = 0x1003;
    public static final int REQUEST_WRITE_EXTERNAL_STORAGE = 0x1004;
    public static final int REQUEST_RECORD_AUDIO = 0x1005;
    public static final int REQUEST_READ_EXTERNAL_STORAGE = 0x1006;
    public static final int REQUEST_READ_CONTACTS = 0x1007;
    public static final int REQUEST_READ_PHONE_STATE = 0x1008;
    public static final int REQUEST_CALENDAR_READ = 0x1009;
    /**
     * Codes are hex literals, so this value follows 0x1009 as a distinct number, and every code in
     * this class differs from the others.
     */
    public static final int REQUEST_CALENDAR_WRITE = 0x1010;

    // Storage permission groups
    public static final int REQUEST_STORAGE_READ = 0x1101;
    /**
     * These group codes share the storage rationale; only the read and write groups also get the
     * storage title and intro, while the media, files and all groups do not.
     */
    public static final int REQUEST_STORAGE_WRITE = 0x1102;
    public static final int REQUEST_STORAGE_MEDIA = 0x1103;
    public static final int REQUEST_STORAGE_FILES = 0x1104;
    public static final int REQUEST_STORAGE_ALL = 0x1105;

    // Other permission groups
    public static final int REQUEST_SENSOR = 0x1201;
    /**
     * None of the lookups below lists these two codes, so each gets description 0, an empty title
     * and intro, and no PERMISSION_NAMES entry.
     */
    public static final int REQUEST_LOCATION_BACKGROUND = 0x1202;
    public static final int REQUEST_BODY_SENSORS = 0x1203;

    // Additional permission request codes
    public static final int REQUEST_CAMERA_EXTRA = 0x9001;
    /**
     * Extra codes resolve to the same texts as their base permission; for example,
     * REQUEST_CAMERA_EXTRA gets the camera description, title and intro.
     */
    public static final int REQUEST_RECORD_AUDIO_EXTRA = 0x9002;
    public static final int REQUEST_STORAGE_EXTRA_1 = 0x9003;
    public static final int REQUEST_STORAGE_EXTRA_2 = 0x9004;

    // Permission names map.
    public static HashMap PERMISSION_NAMES = new HashMap() {{
        // Keys are autoboxed Integer codes, and only the nine codes put here have an entry, so get
        // on any other code, such as REQUEST_CALENDAR_READ or REQUEST_CAMERA_EXTRA, returns null.
        put(REQUEST_FINE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        put(REQUEST_COARSE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        put(REQUEST_CAMERA, Manifest.permission.CAMERA);
        put(REQUEST_WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        put(REQUEST_RECORD_AUDIO, Manifest.permission.RECORD_AUDIO);
        put(REQUEST_READ_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        put(REQUEST_READ_CONTACTS, Manifest.permission.READ_CONTACTS);
        put(REQUEST_READ_PHONE_STATE, Manifest.permission.READ_PHONE_STATE);
        // This group code aliases the single read permission, so both 0x1006 and 0x1101 map to
        // READ_EXTERNAL_STORAGE.
        put(REQUEST_STORAGE_READ, Manifest.permission.READ_EXTERNAL_STORAGE);
    }};

    /**
     * Returns the rationale string resource id for one permission request.
     */
    public static int getPermissionDescriptionRes(int permissionCode) {
        // Several codes fall through to one resource; any unlisted code, such as REQUEST_SENSOR,
        // returns 0, which callers must treat as no text.
        switch (permissionCode) {
            case REQUEST_CAMERA:
            case REQUEST_CAMERA_EXTRA:
                return R.string.request_camera;
            case REQUEST_WRITE_EXTERNAL_STORAGE:
            case REQUEST_READ_EXTERNAL_STORAGE:
            case REQUEST_STORAGE_READ:
            case REQUEST_STORAGE_WRITE:
            case REQUEST_STORAGE_MEDIA:
            case REQUEST_STORAGE_FILES:
            case REQUEST_STORAGE_ALL:
            case REQUEST_STORAGE_EXTRA_1:
            case REQUEST_STORAGE_EXTRA_2:
                return R.string.request_storage;
            case REQUEST_RECORD_AUDIO:
            case REQUEST_RECORD_AUDIO_EXTRA:
                return R.string.request_record_audio;
            case REQUEST_READ_CONTACTS:
                return R.string.request_contacts;
            case REQUEST_FINE_LOCATION:
            case REQUEST_COARSE_LOCATION:
                return R.string.request_fine_location;
            case REQUEST_CALENDAR_READ:
            case REQUEST_CALENDAR_WRITE:
                return R.string.request_calendar;
            case REQUEST_BODY_SENSORS:
                return R.string.request_camera;
            default:
                return 0;
        }
    }

    /**
     * Returns the localized title for one permission request.
     */
    public static String getPermissionTitle(Context context, int permissionCode) {
        // 0 marks that no title was found and is tested after the switch.
        int titleRes = 0;
        switch (permissionCode) {
            case REQUEST_CAMERA:
            case REQUEST_CAMERA_EXTRA:
                titleRes = R.string.request_camera_title;
                break;
            // Unlike the description lookup, the media, files and all storage groups are not
            // listed here, so they get a description resource but an empty title.
            case REQUEST_WRITE_EXTERNAL_STORAGE:
            case REQUEST_READ_EXTERNAL_STORAGE:
            case REQUEST_STORAGE_READ:
            case REQUEST_STORAGE_WRITE:
            case REQUEST_STORAGE_EXTRA_1:
            case REQUEST_STORAGE_EXTRA_2:
                titleRes = R.string.request_storage_title;
                break;
            case REQUEST_RECORD_AUDIO:
            case REQUEST_RECORD_AUDIO_EXTRA:
                titleRes = R.string.request_record_audio_title;
                break;
            case REQUEST_READ_CONTACTS:
                titleRes = R.string.request_contacts_title;
                break;
            case REQUEST_FINE_LOCATION:
            case REQUEST_COARSE_LOCATION:
                titleRes = R.string.request_fine_location_title;
                break;
            case REQUEST_CALENDAR_READ:
            case REQUEST_CALENDAR_WRITE:
                titleRes = R.string.request_calendar_title;
                break;
            default:
                break;
        }

        // Example: REQUEST_STORAGE_ALL leaves titleRes at 0 and returns "" without touching the
        // context, while REQUEST_CAMERA resolves request_camera_title through LanguageUtil.
        return titleRes == 0 ? "" : LanguageUtil.getLocalizedString(context, titleRes);
    }

    /**
     * Returns the localized introduction text for one permission request.
     */
    public static String getPermissionIntro(Context context, int permissionCode) {
        // Uses the same case set as getPermissionTitle, so a code has an intro exactly when it has
        // a title.
        int introRes = 0;
        switch (permissionCode) {
            case REQUEST_CAMERA:
            case REQUEST_CAMERA_EXTRA:
                introRes = R.string.request_camera_intro;
                break;
            case REQUEST_WRITE_EXTERNAL_STORAGE:
            case REQUEST_READ_EXTERNAL_STORAGE:
            case REQUEST_STORAGE_READ:
            case REQUEST_STORAGE_WRITE:
            case REQUEST_STORAGE_EXTRA_1:
            case REQUEST_STORAGE_EXTRA_2:
                introRes = R.string.request_storage_intro;
                break;
            case REQUEST_RECORD_AUDIO:
            case REQUEST_RECORD_AUDIO_EXTRA:
                introRes = R.string.request_record_audio_intro;
                break;
            case REQUEST_READ_CONTACTS:
                introRes = R.string.request_contacts_intro;
                break;
            case REQUEST_FINE_LOCATION:
            case REQUEST_COARSE_LOCATION:
                introRes = R.string.request_fine_location_intro;
                break;
            case REQUEST_CALENDAR_READ:
            case REQUEST_CALENDAR_WRITE:
                introRes = R.string.request_calendar_intro;
                break;
            default:
                break;
        }

        return introRes == 0 ? "" : LanguageUtil.getLocalizedString(context, introRes);
    }
}
