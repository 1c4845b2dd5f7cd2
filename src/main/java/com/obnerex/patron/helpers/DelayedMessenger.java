/*
 * Delivers an event to an EventCallback after a delay. postCallback wraps the callback and its
 * data in a WeakCallbackRef and sends it with the caller's what code through handler, delayed;
 * onMessage unwraps it and dispatches that code. A callback collected before delivery is skipped.
 * cancelMessages and hasMessages act on every queued message with that what code, whoever posted
 * it.
 */
package com.obnerex.patron.helpers;

import android.os.Message;

import com.obnerex.patron.handler.BackgroundMessenger;
import com.obnerex.patron.handler.MessageCallback;

public class DelayedMessenger implements MessageCallback {

    private static volatile DelayedMessenger instance = null;
    private BackgroundMessenger handler = null;

    private DelayedMessenger() {
        handler = new BackgroundMessenger(this);
    }


    public static DelayedMessenger getInstance() {
        if (instance == null) {
            synchronized (DelayedMessenger.class) {
                if (instance == null) {
                    instance = new DelayedMessenger();
                }
            }
        }
        return instance;
    }

    @Override
    public void onMessage(Message msg) {
        int type = msg.what;
        Object obj = msg.obj;
        // Other payloads are ignored, so only messages built by postCallback do anything.
        if(obj != null && obj instanceof WeakCallbackRef) {
            WeakCallbackRef callbackRef = (WeakCallbackRef)obj;
            callbackRef.dispatch(type);
        }
    }

    private Message obtainMessage() {
        return (handler != null) ? handler.obtainMessage() : null;
    }

    private void sendDelayed(Message msg, long delay) {
        if (msg != null) {
            handler.sendMessageDelayed(msg, delay);
        }
    }

    public void cancelMessages(int what) {
        if (handler != null) {
            handler.removeMessages(what);
        }
    }

    public boolean hasMessages(int what) {
        return handler != null && handler.hasMessages(what);
    }

    /**
     * A null callback posts nothing.
     */
    public void postCallback(EventCallback callback, int what, Object obj, long delay) {
        if (callback != null) {
            WeakCallbackRef callbackRef = new WeakCallbackRef(callback, obj);
            Message message = obtainMessage();
            if (message != null) {
                message.what = what;
                message.obj = callbackRef;
                sendDelayed(message, delay);
            }
        }
    }

}
