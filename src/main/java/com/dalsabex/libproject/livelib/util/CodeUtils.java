/*
 * Static helpers over digit-string codes that read or rewrite characters by position, or map a
 * code to a category by membership in three AppConfig arrays.
 */
package com.dalsabex.libproject.livelib.util;

import android.text.TextUtils;

import com.dalsabex.libproject.config.AppConfig;

import java.util.Arrays;
import java.util.List;

/**
 * Class:        CodeUtils
 * Description:  编码处理工具
 */
public class CodeUtils {

    /**
     * 取编码的第二位数字，空编码返回 0
     */
    public static Integer getSecondDigit(String code) {
        if (TextUtils.isEmpty(code))
            return 0;
        // For example, "0312" gives 3. A one-character code or a non-digit second character
        // throws.
        return Integer.valueOf(String.valueOf(code.charAt(1)));
    }

    /**
     * 把编码第 3、4 位替换为 "00"
     */
    public static String normalizeCode(String code) {
        if (TextUtils.isEmpty(code))
            return "";
        StringBuilder builder = new StringBuilder(code);
        // For example, "0312" becomes "0300".
        return builder.replace(2,4,"00").toString();
    }

    public static String previousCode(String code) {
        if (TextUtils.isEmpty(code))
            return "";
        // For example, "0312" has second digit 3, giving "0200".
        return "0" + (getSecondDigit(code) - 1) + "00";
    }

    /**
     * 按编码所在的列表返回分类 "1"、"2"、"3"，都不在时返回 "4"
     */
    public static String categoryOf(String code) {
        final List<String> crack = Arrays.asList(AppConfig.categoryOneCodes);
        final List<String> pit = Arrays.asList(AppConfig.categoryTwoCodes);
        final List<String> fourZeroForOrFive = Arrays.asList(AppConfig.categoryThreeCodes);
        // The lists are checked in order, so a code present in several arrays gets the lowest
        // category number.
        return (crack.contains(code)) ? "1" :
                (pit.contains(code)) ? "2" :
                        (fourZeroForOrFive.contains(code)) ? "3" : "4";
    }
}
