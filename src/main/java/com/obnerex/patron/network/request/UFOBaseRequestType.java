package com.obnerex.patron.network.request;

/**
 * PagedRequest.build passes EUFORequest or EHiccupRequest to createBuilder, depending on whether
 * setBaseRequestType was called.
 */
public enum UFOBaseRequestType {
    EUFORequest(241),
    EHiccupRequest(242),
    ENone(0x0FF);

    private int value;

    UFOBaseRequestType(int value) {
        this.value = value;
    }
}
