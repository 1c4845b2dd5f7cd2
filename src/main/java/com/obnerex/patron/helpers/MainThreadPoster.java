/*
 * Runs Runnable objects through one shared BackgroundMessenger: post hands each runnable to it and
 * does nothing when the messenger is missing. onMessage is empty because only runnables go through
 * post, never messages.
 */
package com.obnerex.patron.helpers;

import android.os.Message;

import com.obnerex.patron.handler.BackgroundMessenger;
import com.obnerex.patron.handler.MessageCallback;

public class MainThreadPoster implements MessageCallback {

    private static volatile MainThreadPoster instance = null;
    private BackgroundMessenger handler = null;

    private MainThreadPoster() {
        handler = new BackgroundMessenger(this);
    }


    public static MainThreadPoster getInstance() {
        if (instance == null) {
            synchronized (MainThreadPoster.class) {
                if (instance == null) {
                    instance = new MainThreadPoster();
                }
            }
        }
        return instance;
    }

    @Override
    public void onMessage(Message msg) {

    }

    public void post(Runnable runnable) {
        if (handler != null) {
            handler.post(runnable);
        }
    }
}
