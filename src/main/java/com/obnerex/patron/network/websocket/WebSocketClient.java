/*
 * Connects with a shared OkHttpClient. connect() builds a request from the URI and optional
 * headers, opens the socket and forwards okhttp's callbacks to the caller's WebSocketListener.
 * send and disconnect act on the socket saved by the latest connect, and do nothing before connect
 * or after disconnect.
 */
package com.obnerex.patron.network.websocket;

import java.net.URI;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okio.ByteString;

/**
 * One WebSocket connection over okhttp. connect() is asynchronous; the listener is called on
 * okhttp's reader thread.
 */
public class WebSocketClient {

    public interface WebSocketListener {
        void onConnected();

        void onDisconnected(int code, String reason);

        void onError(Exception error);

        void onBinaryMessage(byte[] data);

        void onTextMessage(String payload);
    }

    /**
     * Shared by every instance and created lazily under the class lock in getClient, so all
     * connections use one dispatcher and connection pool.
     */
    private static OkHttpClient client = null;

    private final URI uri;
    private final WebSocketListener listener;
    private final Map<String, String> extraHeaders;
    /**
     * Set by connect and cleared by disconnect.
     */
    private WebSocket webSocket;

    public WebSocketClient(URI uri, WebSocketListener listener, Map<String, String> extraHeaders) {
        this.uri = uri;
        this.listener = listener;
        this.extraHeaders = extraHeaders;
    }

    private static synchronized OkHttpClient getClient() {
        if (client == null) {
            client = new OkHttpClient();
        }
        return client;
    }

    public void connect() {
        // okhttp accepts ws and wss URL strings here.
        Request.Builder builder = new Request.Builder().url(uri.toString());
        if (extraHeaders != null) {
            for (Map.Entry<String, String> header : extraHeaders.entrySet()) {
                // header() replaces any earlier value for the same name, so each map key gives
                // exactly one header.
                builder.header(header.getKey(), header.getValue());
            }
        }
        webSocket = getClient().newWebSocket(builder.build(), new okhttp3.WebSocketListener() {
            @Override
            public void onOpen(WebSocket socket, Response response) {
                listener.onConnected();
            }

            @Override
            public void onMessage(WebSocket socket, String text) {
                listener.onTextMessage(text);
            }

            @Override
            public void onMessage(WebSocket socket, ByteString bytes) {
                listener.onBinaryMessage(bytes.toByteArray());
            }

            @Override
            public void onClosing(WebSocket socket, int code, String reason) {
                // Answers the peer's close frame; onClosed then reports the peer's code.
                socket.close(1000, null);
            }

            @Override
            public void onClosed(WebSocket socket, int code, String reason) {
                // Called once both close frames have been exchanged. After onFailure, okhttp makes
                // no further callbacks, so a failed socket reports through onError instead.
                listener.onDisconnected(code, reason);
            }

            @Override
            public void onFailure(WebSocket socket, Throwable t, Response response) {
                // Throwables that are not Exceptions, such as Errors, are wrapped, so the listener
                // only ever receives an Exception.
                listener.onError(t instanceof Exception ? (Exception) t : new Exception(t));
            }
        });
    }

    public void disconnect() {
        if (webSocket != null) {
            // 1000 is the normal-closure code. The close is only queued, so onDisconnected can
            // still reach the listener later through onClosed.
            webSocket.close(1000, null);
            webSocket = null;
        }
    }

    public void send(String text) {
        if (webSocket != null) {
            // okhttp's send only queues the text; its boolean result is not used here.
            webSocket.send(text);
        }
    }
}
