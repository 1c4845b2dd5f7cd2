/*
 * Integer codes for a category's service mode; fromValue scans values() for a match and falls back
 * to EBoth, so an unknown code such as 5 reads as EBoth, not ENone.
 */
package com.obnerex.patron.data;

public enum UFOCategoryServiceType {

    EBoth (0),
    EDineIn (1),

    ETakeAway (2),

    ENone (-1);

    private int value;

    UFOCategoryServiceType(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    public static UFOCategoryServiceType fromValue(int value) {
        for (UFOCategoryServiceType type : UFOCategoryServiceType.values()) {
            if (type.getValue() == value) {
                return type;
            }
        }
        return EBoth;
    }
}
