/*
 * Callbacks that UFOWebSocketObservable calls on the main thread for connection changes and
 * messages.
 */
package com.obnerex.patron.network;

public interface WebSocketEventListener {
    void onConnectionChanged(boolean connect, int code);
    void onMessage(String message);
}
