/*
 * Service charge scopes with wire strings. fromValue matches exactly and falls back to ENone.
 */
package com.obnerex.patron.data;

public enum UFOServiceChargeType {
    EEatIn("eat_in"),
    ETakeAway("take_away"),
    EBoth("both"),
    ENone("");

    private String value;
    UFOServiceChargeType(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

    public static UFOServiceChargeType fromValue(String value) {
        for (UFOServiceChargeType type : UFOServiceChargeType.values()) {
            if (type.getValue().equals(value)) {
                return type;
            }
        }
        return ENone;
    }

    /**
     * Returns the wire string, so concatenating a constant gives "eat_in" rather than EEatIn, and
     * ENone prints as empty.
     */
    @Override
    public String toString()  {
        return this.value;
    }
}
