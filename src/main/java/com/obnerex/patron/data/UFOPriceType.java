/*
 * Price kinds with upper-case wire strings. fromValue is case-sensitive, so "fixed" or null
 * returns ENone rather than EFIXED.
 */
package com.obnerex.patron.data;

public enum UFOPriceType {
    EFIXED("FIXED"),
    EVARIABLE("VARIABLE"),
    EPER_UNIT("PER_UNIT"),
    ENone("");

    private String value;
    UFOPriceType(String type) {
        this.value = type;
    }

    public String getValue() {
        return this.value;
    }

    public static UFOPriceType fromValue(String value) {
        for (UFOPriceType type : UFOPriceType.values()) {
            if (type.getValue().equals(value)) {
                return type;
            }
        }
        return ENone;
    }
}
