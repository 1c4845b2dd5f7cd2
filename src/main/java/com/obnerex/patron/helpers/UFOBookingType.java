/*
 * Kinds of booking change, each with a fixed integer code. fromValue turns a code back into its
 * constant and falls back to ENone when the code is unknown.
 */
package com.obnerex.patron.helpers;

public enum  UFOBookingType {

    ERestore(0),
    EUpdate(1),
    EAddLineItem(2),
    ERemoveLineItem(3),
    EResetLineItems(4),
    EUpdateTipPercentage(5),
    EReset(6),
    ENone(255);

    private int value;

    UFOBookingType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static UFOBookingType fromValue(int value) {

        UFOBookingType[] types = UFOBookingType.values();
        for (UFOBookingType type : types) {
            if (type.value == value) {
                return type;
            }
        }
        return UFOBookingType.ENone;
    }
}
