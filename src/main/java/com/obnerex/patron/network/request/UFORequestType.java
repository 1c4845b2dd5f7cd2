/*
 * Identifies each kind of request with an integer code. Request classes pass one to their
 * superclass constructor, and fromCode maps a code back to its constant. Codes are grouped by
 * area, mostly one hex range per group, such as 0x04x for modifiers and 0xBx for deals.
 */
package com.obnerex.patron.network.request;

public enum UFORequestType {
    /**
     * auth
     */
    ESignUp(0x001),
    ESignIn(0x002),
    ECheckEmail(0x003),
    EUpdateProfile(0x004),
    EChangePassword(0x005),
    EGetUserOrderList(0x006),
    EFBSignIn(0x007),
    EBindCard(0x008),
    EResetPassword(0x009),
    /**
     * EUnbindCard sits at 0x100 (256), outside the 0x001 to 0x009 range of the other auth codes.
     */
    EUnbindCard(0x100),
    /**
     * restaurants
     */
    EGetMerchants(0x011),
    EGetMerchant(0x012),
    ESearchMerchants(0x013),
    /**
     * menu items
     */
    EGetMenuItems(0x021),
    EGetMenuItem(0x022),
    /**
     * menu categories
     */
    EGetCategories(0x031),
    EGetCategory(0x032),
    /**
     * modifiers
     */
    EGetModifiers(0x041),
    EGetModifier(0x042),
    EGetModifierGroups(0x051),
    EGetModifierGroup(0x052),
    /**
     * beacon
     */
    EGetBeacons(0x061),
    EGetBeacon(0x062),
    /**
     * orders
     */
    EGetAllOrders(0x071),
    EGetOrder(0x072),
    ECreateOrder(0x073),
    EUpdateOrder(0x074),
    EDeleteOrder(0x075),
    EGetUserBills(0x076),
    /**
     * modifications
     */
    EAddModification(0x081),
    EDeleteModification(0x082),
    /**
     * order items
     */
    EGetOrderItems(0x091),
    EGetOrderItem(0x092),
    ECreateOrderItem(0x093),
    EUpdateOrderItem(0x094),
    EDeleteOrderItem(0x095),
    EUnfreezeOrder(0x096),
    EGetTransaction(0x097),
    EGetTransactions(0x098),
    /**
     * checks
     */
    EBatchCreateOrderItems(0xA1),
    EBatchCreateOrder(0xA2),
    EAddCheck(0xA3),
    /**
     * coupons
     */
    EGetDeals(0xB1),
    EGetDeal(0xB2),
    ERedeem(0xB3),
    EAddFavoriteDeal(0xB4),
    EGetFavoriteDeals(0xB5),
    EClaimDeal(0xB6),
    EGetClaimDeals(0xB7),
    ESearchDeals(0xB8),
    EGetDealsCount(0xB9),
    EDeleteFavoriteDeal(0xBA),
    /**
     * favorites
     */
    EGetFavorites(0xC1),
    EAddFavorite(0xC2),
    EDeleteFavorite(0xC3),
    EGetFavoriteMerchants(0xC4),
    EAddFavoriteMerchant(0xC5),
    EDeleteFavoriteMerchant(0xC6),

    EPayment(0xD0),
    EPaymentConfirm(0xD1),

    EConfig(0xE1),
    EGetScripts(0xE2),
    EGetScript(0xE3),
    ECheckOrder(0xE4),
    /**
     * time windows
     */
    EGetTimeWindows(0xF1),
    EGetTimeWindow(0xF2),
    /**
     * loyalties
     */
    EGetUserLoyalties(0xF3),
    EGetUserLoyalty(0xF4),
    EGetUserLoyaltyWithMid(0xF5),
    /**
     * verify token
     */
    EVerifyToken(0xF6),
    /**
     * EQuery repeats 0xE4, the code of ECheckOrder; fromCode(0xE4) returns ECheckOrder because it
     * is declared first.
     */
    EQuery(0xE4),

    /**
     * ENone, code 0xFF (255), is returned by fromCode for any code that no other constant carries.
     */
    ENone(0xFF);

    /**
     * Fixed per constant; exposed through getCode and matched by fromCode.
     */
    private int code;

    UFORequestType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Linear search in declaration order; the first constant whose code equals the argument wins.
     */
    public static UFORequestType fromCode(int code) {
        for (UFORequestType val : UFORequestType.values()) {
            if (val.getCode() == code) return val;
        }

        return ENone;
    }
}
