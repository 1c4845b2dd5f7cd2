/*
 * Callback that UFOPaymentTokenReceiver calls with each non-empty payment token received.
 */
package com.obnerex.patron.broadcast;

public interface PaymentTokenListener {

    void onPaymentToken(String token);

}
