// Stand-in for Stripe's Card: validateCard() checks number (brand prefix, length, Luhn), expiry and CVC locally; nothing is charged.
package com.stripe.android.model;

import java.util.Calendar;

public class Card {
    public static final String AMERICAN_EXPRESS = "American Express";
    public static final String DISCOVER = "Discover";
    public static final String JCB = "JCB";
    public static final String DINERS_CLUB = "Diners Club";
    public static final String VISA = "Visa";
    public static final String MASTERCARD = "MasterCard";
    public static final String UNKNOWN = "Unknown";

    private final String number;
    private final Integer expMonth;
    private final Integer expYear;
    private final String cvc;

    public Card(String number, Integer expMonth, Integer expYear, String cvc) {
        this.number = number == null ? null : number.replaceAll("[\\s-]", "");
        this.expMonth = expMonth;
        this.expYear = expYear;
        // A blank CVC stays an empty string here and then fails validateCard, whereas Stripe turns
        // a blank CVC into null, which skips the CVC check.
        this.cvc = cvc == null ? null : cvc.trim();
    }

    /** A missing CVC is not checked, as in Stripe. */
    public boolean validateCard() {
        return validateNumber() && validateExpiryDate() && (cvc == null || validateCVC());
    }

    public boolean validateNumber() {
        if (number == null || !number.matches("\\d+")) {
            return false;
        }
        String brand = getBrand();
        int length = number.length();
        if (AMERICAN_EXPRESS.equals(brand)) {
            if (length != 15) {
                return false;
            }
        } else if (DINERS_CLUB.equals(brand)) {
            if (length != 14) {
                return false;
            }
        } else if (UNKNOWN.equals(brand) || length != 16) {
            return false;
        }
        return isLuhnValid(number);
    }

    public boolean validateExpiryDate() {
        if (expMonth == null || expMonth < 1 || expMonth > 12 || expYear == null || expYear < 0) {
            return false;
        }
        Calendar now = Calendar.getInstance();
        int year = expYear < 100 ? now.get(Calendar.YEAR) / 100 * 100 + expYear : expYear;
        int currentYear = now.get(Calendar.YEAR);
        return year > currentYear || (year == currentYear && expMonth >= now.get(Calendar.MONTH) + 1);
    }

    public boolean validateCVC() {
        if (cvc == null || !cvc.matches("\\d+")) {
            return false;
        }
        String brand = getBrand();
        if (AMERICAN_EXPRESS.equals(brand)) {
            return cvc.length() == 4;
        }
        if (UNKNOWN.equals(brand)) {
            return cvc.length() == 3 || cvc.length() == 4;
        }
        return cvc.length() == 3;
    }

    public String getBrand() {
        if (number == null || number.isEmpty()) {
            return UNKNOWN;
        }
        if (number.startsWith("34") || number.startsWith("37")) {
            return AMERICAN_EXPRESS;
        }
        if (number.startsWith("60") || number.startsWith("64") || number.startsWith("65")) {
            return DISCOVER;
        }
        if (number.startsWith("35")) {
            return JCB;
        }
        if (prefixBetween(3, 300, 305) || number.startsWith("309") || number.startsWith("36")
                || number.startsWith("38") || number.startsWith("39")) {
            return DINERS_CLUB;
        }
        if (number.startsWith("4")) {
            return VISA;
        }
        if (prefixBetween(2, 51, 55) || prefixBetween(4, 2221, 2720)) {
            return MASTERCARD;
        }
        return UNKNOWN;
    }

    private boolean prefixBetween(int digits, int low, int high) {
        if (number.length() < digits) {
            return false;
        }
        int prefix = Integer.parseInt(number.substring(0, digits));
        return prefix >= low && prefix <= high;
    }

    private static boolean isLuhnValid(String digits) {
        int sum = 0;
        boolean doubled = false;
        for (int i = digits.length() - 1; i >= 0; i--) {
            int digit = digits.charAt(i) - '0';
            if (doubled) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
            doubled = !doubled;
        }
        return sum % 10 == 0;
    }
}
