// Stand-in for Google Pay's CardInfo: getCardDescription() = the card's description, as the payment sheet shows it.
package com.google.android.gms.wallet;

public final class CardInfo {
    private final String cardDescription;

    CardInfo(String cardDescription) {
        this.cardDescription = cardDescription;
    }

    public String getCardDescription() {
        return cardDescription;
    }
}
