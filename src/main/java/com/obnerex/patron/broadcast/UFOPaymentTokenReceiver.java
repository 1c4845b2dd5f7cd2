/*
 * Delivers the payment token from a received broadcast's EXTRA_DATA to a single weakly held
 * listener.
 */
package com.obnerex.patron.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import java.lang.ref.WeakReference;

public class UFOPaymentTokenReceiver extends BroadcastReceiver {

    /**
     * Holds one listener only; each setListener call replaces the previous one, and passing null
     * makes dispatch a no-op.
     */
    private static WeakReference<PaymentTokenListener> listener;

    public static void setListener(PaymentTokenListener listener) {
        UFOPaymentTokenReceiver.listener = new WeakReference<PaymentTokenListener>(listener);
    }

    private void dispatchToken(String token){
        if (listener != null && listener.get() != null) {
            listener.get().onPaymentToken(token);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("PaymentTokenReceiver","onReceive");
        // Any non-null action is accepted without checking the action string itself, and empty or
        // missing tokens are dropped.
        if (intent.getAction() != null) {
            String token = intent.getStringExtra("EXTRA_DATA");
            if (!TextUtils.isEmpty(token)) {
                dispatchToken(token);
            }
        }
    }
}
