// Stand-in for Google Pay's PaymentData: getCardInfo() = the card (its description), getPaymentMethodToken() = the payment method token; read from a result intent.
package com.google.android.gms.wallet;

import android.content.Intent;

public final class PaymentData {
    public static final String EXTRA_CARD_DESCRIPTION = "com.google.android.gms.wallet.PaymentData.cardDescription";
    public static final String EXTRA_TOKEN = "com.google.android.gms.wallet.PaymentData.token";

    private final CardInfo cardInfo;
    private final PaymentMethodToken token;

    private PaymentData(String cardDescription, String token) {
        this.cardInfo = new CardInfo(cardDescription);
        this.token = new PaymentMethodToken(token);
    }

    /** Null when the intent carries no payment data. */
    public static PaymentData getFromIntent(Intent data) {
        if (data == null || !data.hasExtra(EXTRA_TOKEN)) {
            return null;
        }
        return new PaymentData(data.getStringExtra(EXTRA_CARD_DESCRIPTION), data.getStringExtra(EXTRA_TOKEN));
    }

    public CardInfo getCardInfo() {
        return cardInfo;
    }

    public PaymentMethodToken getPaymentMethodToken() {
        return token;
    }
}
