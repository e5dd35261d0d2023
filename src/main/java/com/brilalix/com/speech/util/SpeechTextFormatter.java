package com.brilalix.com.speech.util;

/**
 * Turns a recognised phrase into a search keyword: surrounding blanks and the closing
 * punctuation the recogniser adds are dropped.
 */
public class SpeechTextFormatter {

    private static final String CLOSING_PUNCTUATION = "。.！!？?，,";

    public static String format(String text) {
        String result = text.trim();
        while (!result.isEmpty() && CLOSING_PUNCTUATION.indexOf(result.charAt(result.length() - 1)) >= 0) {
            result = result.substring(0, result.length() - 1).trim();
        }
        return result;
    }
}
