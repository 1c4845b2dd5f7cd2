/*
 * Top-level home tabs, each with a fixed integer code from 0 to 3 in declaration order.
 */
package com.obnerex.patron.ui.home;

/**
 *  First level tabs
 */
public enum UFOHomeTabDisplayType {
    EDeals(0),
    EMerchant(1),
    EMenu(2),
    EMyBills(3);

    private int code;

    UFOHomeTabDisplayType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
