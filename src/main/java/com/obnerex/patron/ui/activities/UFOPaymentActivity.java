/*
 * Runs a Google Pay payment request and turns a successful result into a Stripe token id that is
 * broadcast inside the app. requestPayment builds a client and request through PaymentHelper and
 * lets AutoResolveHelper open the payment sheet with request code 991. The result comes back
 * through onActivityResult, which matches that same code. On success the payment method token
 * string is parsed into a Stripe Token, and its id is sent as EXTRA_DATA in a
 * "com.obnerex.patron.paymentToken" broadcast. Cancel and error results send nothing.
 */
package com.obnerex.patron.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentDataRequest;
import com.google.android.gms.wallet.PaymentsClient;
import com.obnerex.patron.util.PaymentHelper;
import com.stripe.android.model.Token;

public abstract class UFOPaymentActivity extends UFOPermissionsActivity {

    private PaymentsClient paymentsClient;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Called first so the superclass handles every request code, including the ones this class
        // ignores.
        super.onActivityResult(requestCode, resultCode, data);

        // Process results

        switch (requestCode) {
            // Android Pay
            case 991:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        PaymentData paymentData = PaymentData.getFromIntent(data);
                        if (paymentData != null) {
                            paymentData.getCardInfo();
                            // Google Pay's token string is parsed by Stripe; a null Token skips
                            // the broadcast.
                            Token stripeToken = Token.fromString(paymentData.getPaymentMethodToken().getToken());
                            if (stripeToken != null) {
                                Intent intent = new Intent("com.obnerex.patron.paymentToken");
                                // Limits delivery to receivers in this app's own package.
                                intent.setPackage(getPackageName());
                                intent.putExtra("EXTRA_DATA", stripeToken.getId());
                                sendBroadcast(intent);
                            }
                        }
                        break;

                    case Activity.RESULT_CANCELED:
                        break;

                    case AutoResolveHelper.RESULT_ERROR:
                        // The status is read but not used
                        AutoResolveHelper.getStatusFromIntent(data);
                        break;

                    default:
                        // Do nothing.
                }

                // Logged for every result under 991, whether it is success, cancel or error.
                Log.d("UFOPaymentActivity", "Android Pay");
                break;

            default:
                break;
        }
    }

    public void requestPayment(double amount, String currency) {

        // A new client is made on each call and kept in the field.
        paymentsClient = PaymentHelper.createPaymentsClient(this);

        PaymentDataRequest request = PaymentHelper.createPaymentDataRequest(amount, currency);
        // With no request from PaymentHelper, no sheet opens and no 991 result ever arrives.
        if (request != null) {
            AutoResolveHelper.resolveTask(paymentsClient.loadPaymentData(request), this, 991);
        }

    }
}
