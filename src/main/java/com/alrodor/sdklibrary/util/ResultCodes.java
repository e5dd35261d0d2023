/*
 * Holds integer result and state codes as constants. Result codes run from 0x0100 to 0x0109 (256
 * to 265); state codes run from 0x0210 to 0x0219 (528 to 537) and then 0x0220 and 0x0221 (544,
 * 545).
 */
package com.alrodor.sdklibrary.util;

public class ResultCodes {

    public static final int RESULT_CODE_1 = 0x0100;
    public static final int RESULT_CODE_2 = 0x0101;
    public static final int RESULT_CODE_3 = 0x0102;
    public static final int RESULT_CODE_4 = 0x0103;
    public static final int RESULT_CODE_5 = 0x0104;
    public static final int RESULT_CODE_6 = 0x0105;
    public static final int RESULT_CODE_7 = 0x0106;
    public static final int RESULT_CODE_8 = 0x0107;
    public static final int RESULT_CODE_9 = 0x0108;
    public static final int RESULT_CODE_10 = 0x0109;
    ///////////////////////////////////////////////////////////////////////////
    // status
    public static final int STATE_CODE_1 = 0x0210;
    public static final int STATE_CODE_2 = 0x0211;
    public static final int STATE_CODE_3 = 0x0212;
    public static final int STATE_CODE_4 = 0x0213;
    public static final int STATE_CODE_5 = 0x0214;
    public static final int STATE_CODE_6 = 0x0215;
    public static final int STATE_CODE_7 = 0x0216;
    public static final int STATE_CODE_8 = 0x0217;
    public static final int STATE_CODE_9 = 0x0218;
    public static final int STATE_CODE_10 = 0x0219;
    /**
     * The values count in hexadecimal, so after 0x0219 this jumps to 0x0220; code that checks
     * state codes by range can't assume they are consecutive.
     */
    public static final int STATE_CODE_11 = 0x0220;
    public static final int STATE_CODE_12 = 0x0221;
}
