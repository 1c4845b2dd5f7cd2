/*
 * Service models with wire strings. fromValue matches the string exactly and returns ENone for
 * unknown or null input.
 */
package com.obnerex.patron.data;

public enum UFOServiceType {
    ETableService("table_service"),
    EQuickService("quick_service"),
    EHybridQuickService("hybrid_quick_service"),
    EHybridService("hybrid_service"),
    ENone("");

    private String value;

    UFOServiceType(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

    public static UFOServiceType fromValue(String value) {
        for (UFOServiceType type : UFOServiceType.values()) {
            if (type.getValue().equals(value)) {
                return type;
            }
        }
        return ENone;
    }

    /**
     * Returns the wire value, so logging or string concatenation shows "hybrid_service" rather
     * than the constant name EHybridService.
     */
    @Override
    public String toString()  {
        return this.value;
    }
}
