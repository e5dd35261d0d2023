package com.telletro.boc.sotp.util;

/**
 * Inserts extension entries into the {@code exts} array of a JSON request body
 * by plain string manipulation.
 */
public final class ExtensionJson {

    private ExtensionJson() {
    }

    /**
     * Inserts a single extension entry into the {@code exts} array of the given
     * request body. If there is currently no {@code exts} property a new one is
     * added as the first member of the object that follows {@code header}.
     */
    public static String injectExtension(String body, String id, String data) {
        String idData = buildIdDataJson(id, data);

        int extsPos = body.indexOf("exts");
        if (extsPos == -1) {
            int headerOpen = body.indexOf('{', body.indexOf("header") + 6);
            return insertAt(body, idData, headerOpen + 1, true);
        }

        int openSquare = body.indexOf('[', extsPos + 4);
        return insertAt(body, idData, openSquare + 1, false);
    }

    private static String insertAt(String body, String idData, int offset, boolean prefixKey) {
        StringBuilder sb = new StringBuilder();
        sb.append(body.substring(0, offset));
        String rest = body.substring(offset);
        if (prefixKey) {
            sb.append("\"exts\":[").append(idData).append(']');
        } else {
            sb.append(idData);
        }
        if (!rest.trim().startsWith(prefixKey ? "}" : "]")) {
            sb.append(',');
        }
        sb.append(rest);
        return sb.toString();
    }

    /**
     * Builds an {@code {id, data, fail_if_unknown}} entry with
     * {@code fail_if_unknown} always set to false.
     */
    private static String buildIdDataJson(String id, String dataString) {
        return "{\"id\":\"" + id
                + "\",\"data\":\"" + dataString
                + "\",\"fail_if_unknown\":false}";
    }
}
