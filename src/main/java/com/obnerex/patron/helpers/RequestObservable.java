/*
 * Broadcasts request results to registered RequestCallback objects. notifyListeners wraps the
 * three arguments in a NotifyRunnable and posts it through MainThreadPoster, so the callbacks run
 * when that runnable runs. The runnable walks mCallbackList, inherited from CallbackObservable,
 * and skips references whose callback has been collected.
 */
package com.obnerex.patron.helpers;

import com.obnerex.patron.network.request.UFOHttpCode;
import com.obnerex.patron.network.request.UFORequestType;
import com.obnerex.patron.observable.CallbackObservable;
import com.obnerex.patron.util.Logger;

import java.lang.ref.WeakReference;

abstract class RequestObservable extends CallbackObservable<RequestCallback> {

    void notifyListeners( UFORequestType type, UFOHttpCode code, Object obj) {
        Logger.log("UFODHelpersObservable", "notifyALL");
        MainThreadPoster.getInstance().post( new NotifyRunnable(type, code, obj));
    }

    private class NotifyRunnable implements Runnable {
        private UFORequestType requestType;
        private UFOHttpCode httpCode;
        private Object payload;

        NotifyRunnable(UFORequestType type, UFOHttpCode code, Object obj) {
            this.requestType = type;
            this.httpCode = code;
            this.payload = obj;
        }

        @Override
        public void run() {
            // The list is read when the runnable runs, not when it was posted, so callbacks
            // registered in between are notified too.
            if (mCallbackList != null && !mCallbackList.isEmpty()) {
                for (WeakReference<RequestCallback> ref : mCallbackList) {
                    RequestCallback cb = ref.get();
                    if (cb != null) {
                        cb.onRequestCompleted( requestType,  httpCode, payload);
                    }
                }
            }
        }
    }
}
