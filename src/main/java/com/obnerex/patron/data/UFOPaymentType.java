/*
 * Pairs each payment provider constant with its string value; there is no lookup from string back
 * to constant.
 */
package com.obnerex.patron.data;

public enum UFOPaymentType {
    EStripe("payment_stripe"),
    ELansHolding("payment_lansholding"),
    ECardConnect("payment_cardconnect"),
    ENone("");

    private String value;
    UFOPaymentType(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
