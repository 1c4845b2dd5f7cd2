/*
 * Connection states; connect and reconnect proceed only from ENone or EDisconnect.
 */
package com.obnerex.patron.network;

public enum UFOWebSocketStatus {
    ENone,
    EConnecting,
    EConnected,
    EDisconnecting,
    EDisconnect;
}
