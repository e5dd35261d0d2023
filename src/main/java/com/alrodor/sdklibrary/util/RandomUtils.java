/*
 * Makes random 32-character tokens with SecureRandom and sorts event codes into four numbered
 * groups.
 */
package com.alrodor.sdklibrary.util;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;

public class RandomUtils {

    public static String generateRandomString() {
        SecureRandom rand = new SecureRandom();
        StringBuffer sb = new StringBuffer();
        String str = "QWERTYUIOPASDFGHJKLZXCVBNM1234567890";
        // Each of the 32 characters is drawn uniformly from the 36 uppercase letters and digits.
        for (int i = 0; i < 32; i++) {
            int number = rand.nextInt(str.length());
            char charAt = str.charAt(number);
            sb.append(charAt);
        }
        return sb.toString();
    }

    public static String classifyEventCode(String code) {
        List<String> groupOne = Arrays.asList(GlobalConfig.codeGroupOne);
        List<String> groupTwo = Arrays.asList(GlobalConfig.codeGroupTwo);
        List<String> groupThree = Arrays.asList(GlobalConfig.codeGroupThree);
        // The groups are checked in order, so a code listed in several groups gets the first one's
        // number; any code in none of them gets 4.
        if (groupOne.contains(code)) {
            return "1";
        } else if (groupTwo.contains(code)) {
            return "2";
        } else if (groupThree.contains(code)) {
            return "3";
        } else {
            return "4";
        }
    }

}
