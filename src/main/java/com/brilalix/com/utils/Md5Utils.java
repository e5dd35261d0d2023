/*
 * Turns a string into the lowercase hex text of its MD5 digest, and returns an empty string for
 * null or empty input or when MD5 is unavailable.
 */
package com.brilalix.com.utils;

import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Utils {
    
    /**
     * hexadecimal value
     * @param str
     * @return
     */
    public static String md5Hex(String str) {
        if(str == null || str.length() < 1) return "";
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so non-ASCII text is hashed in that
            // encoding.
            digest.update(str.getBytes());
            byte messageDigest[] = digest.digest();
            // Create Hex String
            StringBuffer hexString = new StringBuffer("");
            for (int i = 0; i < messageDigest.length; i++) {
                // Masking makes the byte unsigned, e.g. -1 becomes 255 and prints "ff", while 10
                // prints "0a" after the zero pad, so 16 bytes give 32 characters.
                int tmp = 0xFF & messageDigest[i];
                if (tmp < 0x10) hexString.append("0");// keep the leading zero
                hexString.append(Integer.toHexString(tmp));
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            Logger.debug("MD5", Log.getStackTraceString(e));
        }
        return "";
    }  
}
