/*
 * Quick reorder modes keyed by the integers 0 to 3. fromValue returns the matching mode and falls
 * back to EInactive, so 7 or -1 maps to EInactive.
 */
package com.obnerex.patron.data;

public enum UFOQuickReorderType {
    EInactive(0),
    EBeverage(1),
    EFood(2),
    EBoth(3);

    private int value;
    UFOQuickReorderType(int type) {
        this.value = type;
    }

    public int getValue() {
        return this.value;
    }

    public static UFOQuickReorderType fromValue(int value) {
        for (UFOQuickReorderType type: UFOQuickReorderType.values()) {
            if (type.value == value)
                return type;
        }
        return EInactive;
    }
}
