/*
 * Queries phone rows from the contacts provider, sorted by display name ascending, and turns each
 * row into its own map, so a contact with several numbers gives several entries.
 */
package com.brilalix.com.utils;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the phone's contacts for the page: each entry is {"name", "phoneNumber"}.
 */
public class ContactsUtils {

    private static final ContactsUtils INSTANCE = new ContactsUtils();

    private ContactsUtils() {
    }

    public static ContactsUtils getInstance() {
        return INSTANCE;
    }

    public List<Map<String, String>> getContacts(Context context) {
        List<Map<String, String>> contacts = new ArrayList<>();
        String[] projection = {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER};
        // The query needs the READ_CONTACTS permission, and try-with-resources closes the cursor
        // even if reading a row throws.
        try (Cursor cursor = context.getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC")) {
            // A null cursor ends the loop at once, leaving the list empty.
            while (cursor != null && cursor.moveToNext()) {
                Map<String, String> contact = new HashMap<>();
                // Columns 0 and 1 follow the projection order.
                contact.put("name", cursor.getString(0));
                contact.put("phoneNumber", cursor.getString(1));
                contacts.add(contact);
            }
        }
        return contacts;
    }
}
