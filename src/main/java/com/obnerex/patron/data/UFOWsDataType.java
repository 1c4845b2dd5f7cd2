/*
 * Short codes naming each kind of record, one constant per record type. fromValue finds the
 * constant whose code equals the input and returns ENone otherwise. Codes are case-sensitive, so
 * "U" does not match EUser.
 */
package com.obnerex.patron.data;

public enum UFOWsDataType {
    EUser("u"),
    EMerchant("m"),
    EItem("i"),
    ELineItem("li"),
    EOrder("o"),
    ECategory("c"),
    EModifierGroup("mog"),
    EModifier("mo"),
    EModification("mod"),
    ETransaction("ts"),
    ESortCategory("s"),
    EScript("sc"),
    ETimeWindow("tw"),
    ELoyalty("l"),
    EUserLoyalty("ul"),
    EUserDeal("ud"),
    EMerchantDeal("de"),
    EBeacon("bc"),
    ENone("");

    String value;
    UFOWsDataType(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

    public static UFOWsDataType fromValue(String value) {
        for (UFOWsDataType type : UFOWsDataType.values()) {
            if (type.getValue().equals(value)) {
                return type;
            }
        }
        return ENone;
    }
}
