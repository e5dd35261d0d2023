/*
 * Builds random strings of a requested length from fixed alphabets: capital Latin letters only, or
 * capital and small ones. Both public methods pass their alphabet to one private helper, which
 * draws every character independently from a single shared SecureRandom.
 */
package com.lc.commonlib;

import java.security.SecureRandom;

/*************************************************
 * Description: 随机字符类
 **************************************************/
public class RandomUtils {
    private static final String CAPITALS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final String LETTERS = CAPITALS + "abcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom RANDOM = new SecureRandom();

    private static String random(String chars, int length) {
        // A negative length makes this constructor throw, and a length of zero returns an empty
        // string.
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // nextInt(chars.length()) gives an index from 0 to length minus 1, so each letter of
            // the alphabet is equally likely.
            sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return sb.toString();
    }

    public static String getRandomCapitalLetters(int length) {
        return random(CAPITALS, length);
    }

    public static String getRandomLetters(int length) {
        return random(LETTERS, length);
    }
}
