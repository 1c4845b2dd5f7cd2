// Stand-in for Google Pay's PaymentsClient: no Google Pay account is here, so it is not ready and no payment data is
// loaded: the sheet answers unpaid.
package com.google.android.gms.wallet;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PaymentsClient {
    /** Not ready; only a test sets it, to reach the Google Pay row (the sheet still answers unpaid). */
    public static boolean ready = false;

    private final Context context;
    private final Wallet.WalletOptions options;

    PaymentsClient(Context context, Wallet.WalletOptions options) {
        this.context = context;
        this.options = options;
    }

    public Task<Boolean> isReadyToPay(IsReadyToPayRequest request) {
        return Tasks.forResult(ready);
    }

    public Task<PaymentData> loadPaymentData(PaymentDataRequest request) {
        return Tasks.forException(new IllegalStateException("Google Pay is not available (environment " + options.environment + ")"));
    }
}
