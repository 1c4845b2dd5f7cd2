/*
 * Pairs each merchant category kind with a string value given to its constructor.
 */
package com.obnerex.patron.data;

public enum UFOMerchantCategoryType {
    EFood("food"),
    EBeverage("beverage"),
    EFood_Beverage("food_beverage"),
    ENone("");

    private String value;
    UFOMerchantCategoryType(String value) { this.value = value; }
}
