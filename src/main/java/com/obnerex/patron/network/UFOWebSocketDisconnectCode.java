/*
 * Known WebSocket disconnect codes. fromCode returns the constant whose code matches the value
 * exactly, and ENone for any unmatched value, including 0.
 */
package com.obnerex.patron.network;

public enum  UFOWebSocketDisconnectCode {
    ECrowdAccound(0x2f3),
    ECrowdAccound2(0x1000),
    ENone(0x0);

    private int code;

    UFOWebSocketDisconnectCode(int status) {
        code = status;
    }

    public int getCode() {
        return code;
    }

    public static UFOWebSocketDisconnectCode fromCode(int code) {
        UFOWebSocketDisconnectCode[] aValues = UFOWebSocketDisconnectCode.values();
        for(UFOWebSocketDisconnectCode aCode : aValues) {
            if(aCode.getCode() == code) {
                return aCode;
            }
        }

        return ENone;
    }
}
