/*
 * Builds Google Pay clients and requests that share one set of allowed payment methods and card
 * networks. createPaymentsClient picks the wallet environment from ServerConfig.mode. isReadyToPay
 * and createPaymentDataRequest both send ALLOWED_PAYMENT_METHODS, so the readiness check and the
 * real request agree. Tokenization routes to Stripe with the publishable key from the stored
 * config, so AppPreferences must hold a config before a request is built.
 */
package com.obnerex.patron.util;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.wallet.CardRequirements;
import com.google.android.gms.wallet.IsReadyToPayRequest;
import com.google.android.gms.wallet.PaymentDataRequest;
import com.google.android.gms.wallet.PaymentMethodTokenizationParameters;
import com.google.android.gms.wallet.PaymentsClient;
import com.google.android.gms.wallet.TransactionInfo;
import com.google.android.gms.wallet.Wallet;
import com.obnerex.patron.config.ServerConfig;

import java.util.Arrays;
import java.util.List;

public class PaymentHelper {
    // Google Pay payment method codes
    public static final List<Integer> ALLOWED_PAYMENT_METHODS = Arrays.asList(1, 2);
    // Google Pay card network codes
    public static final List<Integer> ALLOWED_CARD_NETWORKS = Arrays.asList(1, 2, 5, 4);

    public static PaymentsClient createPaymentsClient(Context context) {
        Wallet.WalletOptions walletOptions = new Wallet.WalletOptions.Builder().setEnvironment(ServerConfig.mode).build();
        return Wallet.getPaymentsClient(context, walletOptions);
    }

    public static Task<Boolean> isReadyToPay(PaymentsClient client) {
        IsReadyToPayRequest.Builder request = IsReadyToPayRequest.newBuilder();
        for (int method : ALLOWED_PAYMENT_METHODS) {
            request.addAllowedPaymentMethod(method);
        }
        // Returns the task unresolved; the caller reads the boolean once it completes.
        return client.isReadyToPay(request.build());
    }

    /**
     * The price is converted to text by AppUtils.formatPrice before it goes into TransactionInfo,
     * and currencyCode is passed on unchanged.
     */
    public static PaymentDataRequest createPaymentDataRequest(double price, String currencyCode) {
        // TransactionInfo
        TransactionInfo info = TransactionInfo.newBuilder()
                .setTotalPriceStatus(3)
                .setTotalPrice(AppUtils.formatPrice(price))
                .setCurrencyCode(currencyCode)
                .build();

        PaymentDataRequest.Builder request = PaymentDataRequest.newBuilder()
                .setTransactionInfo(info)
                .setAllowedPaymentMethods(ALLOWED_PAYMENT_METHODS)
                .setCardRequirements(CardRequirements.newBuilder()
                        .setAllowedCardNetworks(ALLOWED_CARD_NETWORKS)
                        .build());

        request.setPaymentMethodTokenizationParameters(createTokenizationParameters());
        return request.build();
    }

    private static PaymentMethodTokenizationParameters createTokenizationParameters() {
        // getConfig returns null until a config has been loaded or set, and in that case this
        // chained call throws NullPointerException.
        return PaymentMethodTokenizationParameters.newBuilder()
                .setPaymentMethodTokenizationType(1)
                .addParameter("gateway", "stripe")
                .addParameter("stripe:publishableKey", AppPreferences.getInstance().getConfig().getStripeApiKey())
                .addParameter("stripe:version", "5.1.0")
                .build();
    }
}
