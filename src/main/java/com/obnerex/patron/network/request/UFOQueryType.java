/*
 * Lists query kinds, each holding a private string value with no getter.
 */
package com.obnerex.patron.network.request;

public enum UFOQueryType {
    EOrder("order"),
    ENone("");

    private String value;

    UFOQueryType(String value) {
        this.value = value;
    }
}
