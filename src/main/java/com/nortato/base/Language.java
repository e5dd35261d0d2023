/*
 * Language codes; isType ignores case, e.g. "ZH_hk" gives zh_HK, and anything unmatched or null
 * gives unknown.
 */
package com.nortato.base;

public enum Language {
    zh_CN, zh_HK, en_US, unknown;

    public static Language isType(String name) {
        for (Language language : values()) {
            if (language.name().equalsIgnoreCase(name)) {
                return language;
            }
        }
        return unknown;
    }
}
