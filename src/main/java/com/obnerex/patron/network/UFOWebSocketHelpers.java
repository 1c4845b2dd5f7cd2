/*
 * Keeps a single WebSocket connection alive and reports its state to listeners through the
 * observable base class. connect stores the URI and opens the socket, and the client's callbacks
 * update status. Once connected, a 30-second ping reschedules itself for as long as the account is
 * effective. Pings and reconnects are timed through DelayedMessenger, which calls onEvent with an
 * ExecuteType. A socket is opened only while status is ENone or EDisconnect.
 */
package com.obnerex.patron.network;

import android.text.TextUtils;
import android.util.Log;

import com.obnerex.patron.data.Account;
import com.obnerex.patron.helpers.DelayedMessenger;
import com.obnerex.patron.helpers.EventCallback;
import com.obnerex.patron.network.websocket.WebSocketClient;
import com.obnerex.patron.util.AppPreferences;
import com.obnerex.patron.util.Logger;

import java.net.URI;
import java.util.Locale;

public class UFOWebSocketHelpers extends UFOWebSocketObservable implements EventCallback, WebSocketClient.WebSocketListener {

    /**
     * These codes are the DelayedMessenger message types, so hasMessages can tell whether a ping
     * or a reconnect is already pending.
     */
    private enum ExecuteType {
        EPing            (0x201),
        EReconnected     (0x202),

        ENone            (0xFF);

        int code;

        ExecuteType(int value) {
            code = value;
        }

        public int getCode() {
            return code;
        }
    }

    private static volatile UFOWebSocketHelpers instance = null;
    // singleton
    public static UFOWebSocketHelpers getInstance() {
        if (instance == null) {
            synchronized (UFOWebSocketHelpers.class) {
                if(instance == null) {
                    instance = new UFOWebSocketHelpers();
                }
            }
        }

        return instance;
    }

    private static final Object lock = new Object();
    private WebSocketClient socket;
    private UFOWebSocketStatus status;
    private String uri;

    private UFOWebSocketHelpers() {
        status = UFOWebSocketStatus.ENone;
    }

    @Override
    public void onEvent(int eventType, Object obj) {
        if(obj instanceof ExecuteType) {
            ExecuteType type = (ExecuteType) obj;
            Log.d("UFOWebSocketHelpers", "onExpire - " + type.toString());
            switch (type) {
                case EPing:
                    sendPing();
                    break;
                case EReconnected:
                    reconnect();
                    break;
                default:
                    break;
            }
        }
    }

    private void sendPing() {
        Account aAccount = AppPreferences.getInstance().getAccount();
        // The next ping is scheduled only after a successful send. Pinging therefore stops when
        // the socket is not connected, the account is missing or not effective, or send throws,
        // and only onConnected starts it again.
        if(status == UFOWebSocketStatus.EConnected && aAccount != null && aAccount.isEffective()) {
            try {
                socket.send("");
                schedulePing();
            } catch (Exception exp) {
                exp.printStackTrace();
            }
        }
    }

    private void schedulePing() {
        long aDelayTime = 30 * 1000;

        Log.v("UFOWebSocketHelpers", "delayTime: " + aDelayTime);
        // Skips posting when a ping is already pending, so onConnected and sendPing never stack
        // two ping timers.
        if(!DelayedMessenger.getInstance().hasMessages(ExecuteType.EPing.getCode())) {
            DelayedMessenger.getInstance().postCallback(this, ExecuteType.EPing.getCode(), ExecuteType.EPing, aDelayTime);
        }
    }

    public boolean isSameUri(String uri) {
        // Returns false whenever no URI was ever stored, even when the argument is null.
        if(this.uri != null && this.uri.equals(uri)) {
            return true;
        } else {
            return false;
        }
    }

    public void scheduleReconnect(long delayTime) {
        Log.v("UFOWebSocketHelpers", "reconnect - delayTime: " + delayTime);
        // While a reconnect is pending, further calls are ignored, along with their delay value.
        if(!DelayedMessenger.getInstance().hasMessages(ExecuteType.EReconnected.getCode())) {
            DelayedMessenger.getInstance().postCallback(this, ExecuteType.EReconnected.getCode(), ExecuteType.EReconnected, delayTime);
        }
    }

    private void reconnect() {
        Logger.log("UFOWebSocketHelpers", "reconnect: URI: " + this.uri);
        // Reuses the URI saved by the last connect; if there is none, nothing happens.
        if(!TextUtils.isEmpty(this.uri)) {
            try {
                if(status == UFOWebSocketStatus.ENone || status == UFOWebSocketStatus.EDisconnect) {
                    setStatus(UFOWebSocketStatus.EConnecting);
                    socket = new WebSocketClient(URI.create(this.uri), this, null);
                    socket.connect();
                }
            } catch (Exception exp) {
                // A bad URI or a failed connect sets EDisconnect, so a later reconnect or connect
                // is accepted.
                setStatus(UFOWebSocketStatus.EDisconnect);
                notifyConnection(false);
                exp.printStackTrace();
            }
        }
    }

    private void setStatus(UFOWebSocketStatus status) {
        synchronized (lock) {
            this.status = status;
        }
    }

    public void connect(String uri) {
        try {
            if(status == UFOWebSocketStatus.ENone || status == UFOWebSocketStatus.EDisconnect) {
                setStatus(UFOWebSocketStatus.EConnecting);
                this.uri = uri;
                socket = new WebSocketClient(URI.create(uri), this, null);
                socket.connect();
            }
        } catch (Exception exp) {
            setStatus(UFOWebSocketStatus.EDisconnect);
            notifyConnection(false);
            exp.printStackTrace();
        }
    }

    public void disconnect() {
        try {
            if(socket != null) {
                socket.disconnect();
                socket = null;
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    @Override
    public void onConnected() {
        Log.v("UFOWebSocketHelpers", "Connected!");
        setStatus(UFOWebSocketStatus.EConnected);
        notifyConnection(true);
        schedulePing();
    }

    @Override
    public void onDisconnected(int code, String reason) {
        Log.i("UFOWebSocketHelpers", String.format(Locale.US, "Disconnected! Code: %d Reason: %s", code, reason));
        setStatus(UFOWebSocketStatus.EDisconnect);
        // Passes the close code through. Events from notifyConnection, as in onError, carry code 0
        // instead.
        notifyDisconnection(false, code);
    }

    @Override
    public void onError(Exception error) {
        Log.v("UFOWebSocketHelpers", "Error: " + error);
        // Status is set to EDisconnect first, so connect and reconnect accept a new attempt right
        // after the error.
        setStatus(UFOWebSocketStatus.EDisconnect);
        disconnect();

        notifyConnection(false);
    }

    @Override
    public void onBinaryMessage(byte[] data) {
        Log.v("UFOWebSocketHelpers", "Got binary message!");
        // Binary frames are decoded with the platform default charset and forwarded to listeners;
        // text frames in onTextMessage are only logged.
        notifyMessage(new String(data));
    }

    @Override
    public void onTextMessage(String payload) {
        Log.v("UFOWebSocketHelpers", "Got string message!");
        Logger.log("UFOWebSocketHelpers", "message: " + payload);
    }
}
