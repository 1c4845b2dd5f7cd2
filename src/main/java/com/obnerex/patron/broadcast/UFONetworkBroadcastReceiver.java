/*
 * Fans out network connectivity changes to listeners held in a static list of weak references, so
 * registering does not keep a listener alive. register and unregister match listeners by identity.
 * onReceive asks NetworkChecker whether a network is available and passes the result to every
 * listener still reachable.
 */
package com.obnerex.patron.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obnerex.patron.helpers.NetworkChecker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class UFONetworkBroadcastReceiver extends BroadcastReceiver {

    /**
     * Static, so all receiver instances share one set of listeners; cleared references are skipped
     * but never removed from the list.
     */
    private static ArrayList<WeakReference<NetworkStateListener>> receivers = new ArrayList<>();

    public static void register(NetworkStateListener listener) {
        if (listener != null) {
            boolean exist = false;
            if (!receivers.isEmpty()) {
                for (WeakReference<NetworkStateListener> listenerWeakReference : receivers) {
                    // The identity check makes a second register of the same object a no-op.
                    if (listenerWeakReference.get() == listener) {
                        exist = true;
                        break;
                    }
                }
            }
            if (!exist) {
                receivers.add(new WeakReference<NetworkStateListener>(listener));
            }
        }
    }

    public static void unregister(NetworkStateListener listener) {
        if (listener != null) {
            WeakReference<NetworkStateListener> oldRef = null;
            if (!receivers.isEmpty()) {
                for (WeakReference<NetworkStateListener> listenerWeakReference : receivers) {
                    if (listenerWeakReference.get() == listener) {
                        oldRef = listenerWeakReference;
                        break;
                    }
                }
            }
            if (oldRef != null) {
                // Removes only the first match, which is the only one since register skips
                // duplicates.
                receivers.remove(oldRef);
            }
        }
    }

    private void notifyNetworkChanged(boolean isConnected) {
        if (!receivers.isEmpty()) {
            for (WeakReference<NetworkStateListener> listenerWeakReference : receivers) {
                NetworkStateListener listener = listenerWeakReference.get();
                // A listener collected since registering yields null here and is skipped.
                if (listener != null) {
                    listener.onNetworkChanged(isConnected);
                }
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean connected = NetworkChecker.getInstance().isNetworkAvailable(context);
        notifyNetworkChanged(connected);
    }
}
