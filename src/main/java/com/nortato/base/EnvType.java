/*
 * Environments; isType ignores case and gives PROD for null or unmatched names.
 */
package com.nortato.base;

public enum EnvType {
    SIT, UAT, PROD;

    public static EnvType isType(String name) {
        for (EnvType type : values()) {
            if (type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return PROD;
    }
}
