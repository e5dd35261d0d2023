/*
 * Integer codes shared through an interface; STATUS_CODE_1001_ALT equals STATUS_CODE_1001, so both
 * cannot be separate case labels in one switch and a receiver cannot tell them apart.
 */
package com.qualevik.sdk.fingerprint;

/**
 * Status codes.
 */
public interface StatusCodes {

    int STATUS_CODE_1005 = 1005;
    int STATUS_CODE_1006 = 1006;
    int STATUS_CODE_1007 = 1007;
    int STATUS_CODE_1008 = 1008;
    int STATUS_CODE_1009 = 1009;
    int STATUS_CODE_1010 = 1010;
    int STATUS_CODE_1011 = 1011;

    int CODE_1 = 1;
    int CODE_2 = 2;
    int CODE_3 = 3;
    int CODE_4 = 4;
    int CODE_5 = 5;
    int CODE_7 = 7;
    int CODE_9 = 9;
    int CODE_10 = 10;

    int STATUS_CODE_1001 = 1001;
    int STATUS_CODE_1001_ALT = 1001;
    int STATUS_CODE_1002 = 1002;
    int STATUS_CODE_1003 = 1003;
    int STATUS_CODE_1004 = 1004;
}
