/*
 * Maps menu service types to the integer codes stored under service_type; getType turns an unknown
 * code into EBoth, never ENone.
 */
package com.obnerex.patron.data;

public enum UFOMenuServiceType {
    EAsCategory(0),
    EBoth(1),
    EDineIn(2),
    ETakeAway(3),
    ENone(-1);

    private int mType;
    UFOMenuServiceType(int type) { mType = type; }

    public int type() { return mType; }

    public static UFOMenuServiceType getType(int type) {
        UFOMenuServiceType[] values = UFOMenuServiceType.values();
        for (UFOMenuServiceType serviceType : values) {
            if (serviceType.type() == type) {
                return serviceType;
            }
        }
        return EBoth;
    }
}
