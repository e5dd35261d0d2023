/*
 * String result codes carried through ImageCallback and the upload beans; as compile-time
 * constants they can label switch cases, as in CompressTask.onPostExecute.
 */
package com.brilalix.com.utils.fileprovider;

public class UploadResultCode {
    public static final String SUCCESS = "00";
    public static final String CODE_PENDING = "90";
    public static final String UNSUPPORTED_TYPE = "91";
    public static final String CODE_92 = "92";
    public static final String CODE_93 = "93";
    public static final String CODE_94 = "94";
    public static final String COMPRESS_FAILED = "95";
    public static final String CODE_96 = "96";
    public static final String CODE_97 = "97";
    public static final String ERROR = "99";
    public static final String CODE_50 = "50";

    /**
     * These hold the same values as SUCCESS and ERROR, so they compare equal to them.
     */
    public static final String SUCCESS_ALT = "00";
    public static final String ERROR_ALT = "99";
}
