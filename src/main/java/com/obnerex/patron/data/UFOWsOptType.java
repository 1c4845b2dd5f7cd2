/*
 * The create, update and delete operations with their strings. fromValue matches exactly and
 * returns ENone for unknown, empty or null input.
 */
package com.obnerex.patron.data;

public enum UFOWsOptType {
    ECreate("create"),
    EUpdate("update"),
    EDelete("delete"),
    ENone("");

    private String value;
    UFOWsOptType(String type) {
        this.value = type;
    }

    public String getValue() {
        return this.value;
    }

    public static UFOWsOptType fromValue(String value) {
        for (UFOWsOptType type :UFOWsOptType.values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return ENone;
    }
}
