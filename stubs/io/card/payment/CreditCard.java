// Stand-in for card.io's CreditCard: the scanned card details, passed back as a Parcelable.
package io.card.payment;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

public class CreditCard implements Parcelable {
    public String cardNumber;
    public int expiryMonth;
    public int expiryYear;
    public String cvv;
    public String postalCode;

    public CreditCard(String cardNumber, int expiryMonth, int expiryYear, String cvv, String postalCode) {
        this.cardNumber = cardNumber;
        this.expiryMonth = expiryMonth;
        this.expiryYear = expiryYear;
        this.cvv = cvv;
        this.postalCode = postalCode;
    }

    /** Digits in groups of four, or 4-6-5 for a 15-digit (American Express) number. */
    public String getFormattedCardNumber() {
        if (cardNumber == null) {
            return "";
        }
        int[] groups = cardNumber.length() == 15 ? new int[]{4, 6, 5} : null;
        StringBuilder sb = new StringBuilder();
        int group = 0;
        int inGroup = 0;
        for (int i = 0; i < cardNumber.length(); i++) {
            int size = groups == null ? 4 : groups[Math.min(group, groups.length - 1)];
            if (inGroup == size) {
                sb.append(' ');
                group++;
                inGroup = 0;
            }
            sb.append(cardNumber.charAt(i));
            inGroup++;
        }
        return sb.toString();
    }

    /** The formatted number with every digit but the last four replaced by a bullet. */
    public String getRedactedCardNumber() {
        String formatted = getFormattedCardNumber();
        StringBuilder sb = new StringBuilder(formatted);
        int digitsLeft = cardNumber == null ? 0 : cardNumber.length() - 4;
        for (int i = 0; i < sb.length() && digitsLeft > 0; i++) {
            if (Character.isDigit(sb.charAt(i))) {
                sb.setCharAt(i, '\u2022');
                digitsLeft--;
            }
        }
        return sb.toString();
    }

    /** Month 1..12 and not before the current month. */
    public boolean isExpiryValid() {
        if (expiryMonth < 1 || expiryMonth > 12) {
            return false;
        }
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        return expiryYear > year || (expiryYear == year && expiryMonth >= now.get(Calendar.MONTH) + 1);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(cardNumber);
        dest.writeInt(expiryMonth);
        dest.writeInt(expiryYear);
        dest.writeString(cvv);
        dest.writeString(postalCode);
    }

    public static final Creator<CreditCard> CREATOR = new Creator<CreditCard>() {
        @Override
        public CreditCard createFromParcel(Parcel in) {
            return new CreditCard(in.readString(), in.readInt(), in.readInt(), in.readString(), in.readString());
        }

        @Override
        public CreditCard[] newArray(int size) {
            return new CreditCard[size];
        }
    };
}
