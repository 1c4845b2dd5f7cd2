/*
 * Names how an order is packaged, each constant carrying its wire string. fromValue matches that
 * string exactly and returns ENone for anything unmatched, including null.
 */
package com.obnerex.patron.data;

public enum UFOPackageType {
    EEatIn("eat_in"),
    ETakeaway("take_away"),
    ETakeawayEatIn("take_away_eat_in"),
    ENone("");


    private String value;
    UFOPackageType(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

    public static UFOPackageType fromValue(String value) {
        for (UFOPackageType type : UFOPackageType.values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return ENone;
    }
}
