/*
 * Maps order status strings to constants. getStatus returns the constant whose string equals the
 * input exactly, so unknown, differently cased, empty or null input yields ENone.
 */
package com.obnerex.patron.data;

public enum UFOOrderStatus {
    EPending("pending"),
    EOpen("open"),
    EClose("close"),
    EAccepted("accepted"),
    EPaid("paid"),
    EUnpaid("unpaid"),
    ELocked("locked"),
    ECompleted("completed"),
    ENone("");

    private String mStatus;

    UFOOrderStatus(String status) {
        mStatus = status;
    }

    public String status() {
        return mStatus;
    }

    public static UFOOrderStatus getStatus(String status) {
        for (UFOOrderStatus value : values()) {
            if (value.status().equals(status)) return value;
        }
        return ENone;
    }
}
