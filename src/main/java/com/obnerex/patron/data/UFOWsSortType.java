/*
 * Sort targets with short codes. fromValue returns the constant whose code equals the input, or
 * ENone when none does. The codes c, i and mo are also used by UFOWsDataType.
 */
package com.obnerex.patron.data;

public enum UFOWsSortType {
    ESortCategory("c"),
    ESortItem("i"),
    ESortModifier("mo"),
    ENone("");

    private String value;
    UFOWsSortType(String type) {
        this.value = type;
    }

    public String getValue() {
        return this.value;
    }

    public static UFOWsSortType fromValue(String value) {
        for (UFOWsSortType type : UFOWsSortType.values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return ENone;
    }
}
