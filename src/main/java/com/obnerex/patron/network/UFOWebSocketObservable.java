/*
 * Delivers WebSocket connection changes and messages to weakly held listeners on the main thread.
 * Each notify method wraps the event in a Runnable and posts it through MainThreadPoster. When the
 * Runnable runs, it walks mCallbackList and skips listeners that have already been collected.
 */
package com.obnerex.patron.network;

import com.obnerex.patron.helpers.MainThreadPoster;
import com.obnerex.patron.helpers.DataHelpers;
import com.obnerex.patron.observable.CallbackObservable;
import com.obnerex.patron.util.Logger;

import java.lang.ref.WeakReference;

public class UFOWebSocketObservable extends CallbackObservable<WebSocketEventListener> {

    void notifyConnection(boolean connected) {
        Logger.log("UFOWebSocketObservable", "wsConnect: " + connected);
        MainThreadPoster.getInstance().post(new ConnectionNotifier(connected));
    }

    void notifyDisconnection(boolean connected, int code) {
        Logger.log("UFOWebSocketObservable", "wsConnect: " + connected + " code:" + code);
        MainThreadPoster.getInstance().post(new ConnectionNotifier(connected, code));
    }

    void notifyMessage(String message) {
        Logger.log("UFOWebSocketObservable", "wsMessage: " + message);

        // The re-registration runs on the caller's thread, before listeners are notified.
        DataHelpers.getInstance().registerSocketListener();
        MainThreadPoster.getInstance().post(new MessageNotifier(message));
    }

    private class MessageNotifier implements Runnable {
        private String message;

        MessageNotifier(String message) {
            this.message = message;
        }

        @Override
        public void run() {
            // The list is read when the Runnable runs, not when it was posted, so listeners added
            // or removed in between are taken into account.
            if(mCallbackList != null && !mCallbackList.isEmpty()) {
                for(WeakReference<WebSocketEventListener> aRef: mCallbackList) {
                    WebSocketEventListener aGet = aRef.get();
                    if(aGet != null) {
                        aGet.onMessage(message);
                    }
                }
            }
        }
    }

    private class ConnectionNotifier implements Runnable {
        private boolean connected;
        private int code;

        ConnectionNotifier(boolean connect, int code) {
            connected = connect;
            this.code = code;
        }

        /**
         * This constructor leaves code at its default of 0, so every event from notifyConnection
         * reports code 0.
         */
        ConnectionNotifier(boolean connect) {
            this.connected = connect;
        }

        @Override
        public void run() {
            if(mCallbackList != null && !mCallbackList.isEmpty()) {
                for(WeakReference<WebSocketEventListener> aRef: mCallbackList) {
                    WebSocketEventListener aGet = aRef.get();
                    if(aGet != null) {
                        aGet.onConnectionChanged(connected, code);
                    }
                }
            }
        }
    }
}
