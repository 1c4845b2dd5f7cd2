/*
 * Pairs food and beverage categories with lowercase string keys; fromValue needs an exact,
 * case-sensitive match and returns ENone otherwise, so "Food" or null both give ENone.
 */
package com.obnerex.patron.data;

public enum  UFOCategoryType {
        EFood("food"),
        EBeverage("beverage"),
        ENone("");
        private String value;
        UFOCategoryType(String value){
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public static UFOCategoryType fromValue(String value) {
            for (UFOCategoryType type : UFOCategoryType.values()) {
                if (type.value.equals(value)) {
                    return type;
                }
            }
            return ENone;
        }
}
