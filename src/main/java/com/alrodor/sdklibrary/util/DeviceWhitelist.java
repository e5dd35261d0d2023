/*
 * Holds a global on/off flag, false by default, and a fixed list of device model names.
 */
package com.alrodor.sdklibrary.util;

import java.util.Arrays;
import java.util.List;

public class DeviceWhitelist {

    public static boolean enabled = false;

    public static final List<String> knownModels = Arrays.asList(
            "MI MAX 3", "HMA-L29", "INE-LX2", "EML-L29", "EML-AL00", "LIO-AN00",
            "VOG-AL00", "VOG-L29", "MI 8 Pro", "vivo 1813"
    );
}
