/*
 * Maps the numeric error codes in server replies to named constants and to user-facing messages.
 * fromCode turns a received number into a constant. toString turns a constant into a localized
 * message where one is assigned, and otherwise falls back to the number as text.
 */
package com.obnerex.patron.network.request;

import com.obnerex.patron.R;
import com.obnerex.patron.util.AppUtils;

public enum UFOErrorCode {
    ENFMerchantID(40001),
    ENFMenuItemID(40002),
    ENFOrderID(40003),
    ENFCategoryID(40004),
    ENFOrderItemID(40005),
    ENFModifierID(40006),
    ENFModificationID(40007),
    ENFModifierGroupID(40008),
    ENFSession(40009),
    ENFLineItem(40010),
    ENFEmployee(40011),
    ENFTable(40012),
    ENFUser(40013),
    ENFTracnsaction(40014),
    EPrinterInactive(40018),
    ENSQFTheOrderItem(40020),
    ENotSupportLength(40021),
    EInvalidReward(40022),
    EInvalidMiniSpent(40023),
    ENFEmail(40030),
    EDuplicatedEmail(40031),
    EWrongPassword(40032),
    EAuthenticationError(40033),
    ENOrderForUser(40034),
    ENoFacebookId(40035),
    ENoEmail(40036),
    ESendEmailError(40037),
    ECardError(40040),
    EInvalidAmountForPayment(40041),
    ENoCustomerId(40042),
    EPreChangeError(40043),
    ERefundError(40044),
    ECaptureError(40045),
    EChargeError(40046),
    EReachAuthLimit(40047),
    EInvalidCardNum(40048),
    ENoCustomerToken(40049),
    EErrorStatus(40050),
    ECaptureLimit(40052),
    EDealClaimFail(40053),
    ECardExpired(40054),
    EInvalidDealParams(40055),
    EErrorForbid(40060),
    EInvalidToken(40070),
    EInvalidCardExpiryDate(40071),
    EAmountTooLarge(40072),
    EAlreadyVoided(40073),
    EAlreadyRefunded(40074),
    EAmountToSmall(40075),
    ENFPaymentType(40076),
    EPrintingFailed(40077),
    EMerchantPaymentParamError(40078),
    ENFMerchantPaymentType(40079),
    EServerConfigureError(40090),
    EServiceUnavailable(40098),
    EForceUpgrade(40099),
    /**
     * ENone, code 0xFFFF (65535), is what fromCode returns for a code not listed above.
     */
    ENone(0x0FFFF);

    /**
     * Numeric value fixed per constant and matched by fromCode.
     */
    private int code;

    UFOErrorCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Scans values() in declaration order and returns the first constant whose code matches. For
     * example, 40019 matches none and yields ENone.
     */
    public static UFOErrorCode fromCode(int code) {
        for (UFOErrorCode val : UFOErrorCode.values()) {
            if (val.getCode() == code) return val;
        }

        return ENone;
    }

    @Override
    public String toString() {
        // The default text is the decimal code: "40031" for EDuplicatedEmail, which has no case
        // below, and "65535" for ENone.
        String description = "" + code;
        int resId = 0;

        switch (this) {
            // These codes, mostly not-found menu ids plus an invalid payment amount, share one
            // message asking the user to refresh the menu data and retry.
            case EInvalidAmountForPayment:
            case ENFMenuItemID:
            case ENFCategoryID:
            case ENFModifierID:
            case ENFModificationID:
            case ENFModifierGroupID:
            case ENFLineItem:
                resId = R.string.error_message_the_menu_data_is_not_latest_please_refresh_and_try_again;
                break;
            case ENFMerchantID:
                resId = R.string.error_code_not_found_restaurant_id;
                break;
            case ENFOrderID:
                resId = R.string.error_code_not_found_order_id;
                break;
            case ENotSupportLength:
                resId = R.string.error_code_not_support_length;
                break;
            // Payment parameter, payment type and server configuration problems share a message
            // saying the administrator has been emailed.
            case EMerchantPaymentParamError:
            case ENFPaymentType:
            case EServerConfigureError:
                resId = R.string.error_message_server_error_an_email_has_been_sent_to_patron_administrator;
                break;
            // Login-related codes, including a missing employee, all show the same
            // authentication-failed message.
            case ENFEmail:
            case ENFEmployee:
            case EAuthenticationError:
            case EWrongPassword:
                resId = R.string.error_message_authentication_failed;
                break;
            // Card errors and invalid card numbers share the gateway-denied message.
            case ECardError:
            case EInvalidCardNum:
                resId = R.string.error_message_the_payment_gateway_denied_the_credit_card;
                break;
            case ENFTable:
                resId = R.string.error_code_not_found_table;
                break;
            case ENOrderForUser:
                resId = R.string.error_code_no_order_for_the_specific_user;
                break;
            case EPreChangeError:
                resId = R.string.error_code_pre_change_error;
                break;
            case ERefundError:
                resId = R.string.error_code_refund_error;
                break;
            case ENoFacebookId:
                resId = R.string.error_code_no_facebook_id;
                break;
            case ENoCustomerToken:
                resId = R.string.error_code_no_customer_token;
                break;
            case ECaptureLimit:
                resId = R.string.error_code_capture_limit;
                break;
            case EReachAuthLimit:
                resId = R.string.error_code_reach_authorization_limit;
                break;
            // EPrinterInactive is shown with the message that the venue is closed.
            case EPrinterInactive:
                resId = R.string.error_code_this_venue_is_closed;
                break;
            case EServiceUnavailable:
                resId = R.string.error_code_service_unavailable;
                break;
            case EForceUpgrade:
                resId = R.string.error_code_force_upgrade;
                break;
            case ENFMerchantPaymentType:
                resId = R.string.error_code_not_merchant_payment_type;
                break;
            // Every other code, such as ECardExpired or EDealClaimFail, keeps its numeric text.
            default:
                break;
        }

        // A resId of 0 means no case matched, so the numeric text stays; otherwise
        // AppUtils.getStringById supplies the localized string.
        if (0 != resId) {
            description = AppUtils.getStringById(resId);
        }

        return description;
    }
}
