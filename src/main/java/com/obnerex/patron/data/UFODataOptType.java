/*
 * Hex codes for data operations; fromValue scans for an exact code and returns ENone for anything
 * else, so 0x1002 maps to ENone rather than EUpdateLocation.
 */
package com.obnerex.patron.data;

public enum UFODataOptType {
    EUpdateLocation(0x1001),
    ERemove(0x2001),
    ELogout(0xFF04),

    ENone(0xFFFF);
    private int value;

    UFODataOptType(int value){
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    public static UFODataOptType fromValue(int value) {
        for (UFODataOptType type : UFODataOptType.values()) {
            if (type.getValue() == value) {
                return type;
            }
        }
        return ENone;
    }
}
