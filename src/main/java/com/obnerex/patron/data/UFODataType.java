/*
 * Names each kind of data record with a string key. Most keys are camel-case, but EMerchantLoyalty
 * and ELoyalty use capitalised keys, so a case-sensitive comparison against these strings must
 * match that spelling exactly.
 */
package com.obnerex.patron.data;

public enum  UFODataType {
    EAccount("account"),
    ECategory("category"),
    EEmployee("employee"),
    EMenu("menu"),
    EModifier("modifier"),
    EModifierGroup("modifierGroup"),
    EOrder("order"),
    EOrderItem("orderItem"),
    EMerchant("merchant"),
    ELocation("location"),
    ELineItem("lineItem"),
    ELineItemBatch("lineItemBatch"),
    EHistoryItem("historyItem"),
    EDeal("deal"),
    EClaimDeal("claimDeal"),
    EDealsCount("dealsCount"),
    EMerchantLoyalty("MLoyalty"),
    ELoyalty("Loyalty"),
    ETable("table"),
    EModification("modification"),
    ECard("card"),
    EOpeningElement("openingElement"),
    EOpeningDayElement("openingDayElement"),
    EMenuHistories("menuHistories"),
    EWsData("wsData"),
    EConfig("config"),
    EPaymentParams("paymentParams"),
    EScript("script"),
    ETimeWindow("timeWindow"),
    ETransaction("transaction"),
    EBeacon("beacon"),
    EVerifyToken("verifyToken"),
    ENone("");
    /**
     * Unlike the sibling enums, no getter or fromValue is declared here, so the key can only be
     * read inside this enum.
     */
    private String value;
    UFODataType (String value) {
        this.value = value;
    }
}
