/*
 * Execution kinds, each tied to an integer code. fromValue scans the constants in order and
 * returns ENone when no code matches, for example for 2.
 */
package com.obnerex.patron.helpers;

public enum UFODataHelpersExecuteType {
    
    EDataOpt(1),
    ENetworkRequest(4097),
    ENone(65535);

    private int value;

    UFODataHelpersExecuteType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static UFODataHelpersExecuteType fromValue(int value) {

        for(UFODataHelpersExecuteType type: UFODataHelpersExecuteType.values())
        {
            if (type.getValue() == value) {
                return type;
            }
        }
        return UFODataHelpersExecuteType.ENone;
    }
}
