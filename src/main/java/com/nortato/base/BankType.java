/*
 * Bank codes; isType ignores case and gives BOC for null or unmatched names.
 */
package com.nortato.base;

public enum BankType {
    BOC, NCB, CYB;

    public static BankType isType(String name) {
        for (BankType type : values()) {
            if (type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return BOC;
    }
}
