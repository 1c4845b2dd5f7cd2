/*
 * Alert kinds with fixed numeric codes sent as broadcast extras. fromCode maps a code back and
 * returns ENone for any unknown value, e.g. 7 gives ENone.
 */
package com.obnerex.patron.broadcast;

public enum UFOAlertType {

    EPrintedFailed(0),
    EPrintedSuccess(1),
    EAbnormalLogin(2),
    ENone(255);

    private final int code;

    UFOAlertType(int code) {
        this.code = code;
    }

    public static UFOAlertType fromCode(int code) {
        for (UFOAlertType type : UFOAlertType.values()) {
            if (type.getCode() == code) {
                return type;
            }
        }
        return ENone;
    }


    public int getCode() {
        return code;
    }
}
