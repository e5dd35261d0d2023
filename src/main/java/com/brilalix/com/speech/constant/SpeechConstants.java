/*
 * Holds shared string values for the speech code: short and long language codes, app region codes,
 * function types, preference keys, a settings package name, an audio file path and two
 * voice-detection timeout values.
 */
package com.brilalix.com.speech.constant;

import android.os.Environment;

public class SpeechConstants
{
    public static final String LANG_MA = "ma";
    public static final String LANG_CA = "ca";
    public static final String LANG_EN = "en";

    /**
     * The long codes are the values SystemRecognizerDialog switches on to pick a recognizer
     * locale.
     */
    public static final String LANG_MANDARIN = "mandarin";
    public static final String LANG_CANTONESE = "cantonese";
    public static final String LANG_EN_US = "en_us";
    /**
     * Holds the same text as LANG_EN_US, so a value taken from either constant matches the en_us
     * case of a switch on strings.
     */
    public static final String LANG_EN_US_PREF = "en_us";
    public static final String LANG_ZH_CN = "zh_cn";

    /**
     * These match the literals that handleResult switches on, where only "TW" triggers a
     * conversion.
     */
    public static final String REGION_EN = "EN";
    public static final String REGION_CN = "CN";
    public static final String REGION_TW = "TW";

    public static final String FUNC_STOCK = "stock";
    public static final String FUNC_TYPE = "func";

    public static final String PREF_LANGUAGE = "iat_language_preference";
    public static final String PREF_VAD_BOS = "iat_vadbos_preference";
    public static final String PREF_VAD_EOS = "iat_vadeos_preference";
    public static final String PREF_PUNC = "iat_punc_preference";
    public static final String PREF_RECOGNIZE = "iat_recognize";

    public static final String SETTING_PACKAGE = "com.iflytek.setting";
    /**
     * Built once when the class loads, from the external storage directory at that moment.
     */
    public static final String AUDIO_FILE_PATH = Environment.getExternalStorageDirectory() + "/msc/iat.wav";

    public static final String VAD_BOS_TIMEOUT = "4000";
    public static final String VAD_EOS_TIMEOUT = "1000";
}
