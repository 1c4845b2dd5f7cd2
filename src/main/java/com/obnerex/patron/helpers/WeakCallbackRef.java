/*
 * Pairs a weakly held EventCallback with its data; dispatch passes the type and the data on only
 * when the callback is still alive.
 */
package com.obnerex.patron.helpers;

import java.lang.ref.WeakReference;

class WeakCallbackRef {
    private WeakReference<EventCallback> callbackRef;
    private Object data;

    WeakCallbackRef(EventCallback callback, Object obj) {
        callbackRef = new WeakReference<>(callback);
        this.data = obj;
    }

    public void dispatch(int type) {
        if (callbackRef != null) {
            EventCallback callback = callbackRef.get();
            if (callback != null) {
                callback.onEvent(type, data);
            }
        }
    }
}
