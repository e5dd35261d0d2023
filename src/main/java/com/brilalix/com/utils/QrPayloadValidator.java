/*
 * Checks a string laid out as consecutive fields, each a two-digit id, a two-digit length and that
 * many characters of data. It returns true only when the first field with id "00" reads exactly
 * "000201". A non-digit id or length, or a field running past the end, ends the walk with false.
 */
package com.brilalix.com.utils;

public class QrPayloadValidator {
    private static final String payloadFormatIndicator = "000201";

    /**
     * Returns an empty string instead of throwing when end exceeds the length, and isValid treats
     * that as a failed field.
     */
    private static String safeSubstring(int start, int end, String payload) {
        if (payload == null || payload.length() < end) {
            return "";
        }
        return payload.substring(start, end);
    }

    /**
     * Walks the ID / length / value fields; valid when the first field with ID "00" is "000201".
     */
    public static boolean isValid(String payload) {
        int i = 0;
        while (i < payload.length()) {
            String id = safeSubstring(i, i + 2, payload);
            if ("".equals(id)) {
                return false;
            }
            if (!isNumeric(id)) {
                return false;
            }
            i += 2;
            String length = safeSubstring(i, i + 2, payload);
            if ("".equals(length)) {
                return false;
            }
            if (isNumeric(length)) {
                i += 2;
                // Moves i past the value: for "000201", i goes 0, 2, 4, then 6, and data is
                // substring(4, 6) = "01".
                i += parseLength(safeSubstring(i - 2, i, payload));
                String data = safeSubstring(i - parseLength(length), i, payload);
                // A length of "00" also yields empty data and is rejected here.
                if ("".equals(data)) {
                    return false;
                }
                // Fields with other ids are skipped, and the result is decided at the first "00"
                // field.
                if (("00").equals(id)) {
                    String iddl = id + length + data;
                    if (payloadFormatIndicator.equals(iddl)) {
                        return true;
                    }
                    return false;
                }
            } else {
                return false;
            }
        }
        // Reached when the walk ends without finding a "00" field.
        return false;
    }

    private static boolean isNumeric(String str) {
        for (int i = str.length(); --i >= 0; ) {
            if (!Character.isDigit(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    private static Integer parseLength(String value) {
        return Integer.parseInt(value);
    }
}
