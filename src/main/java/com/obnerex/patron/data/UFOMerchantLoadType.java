/*
 * Lists named load kinds, from categories to time windows, plus ENone.
 */
package com.obnerex.patron.data;

public enum UFOMerchantLoadType {
    ECategories,
    ECategory,
    EItems,
    EGroups,
    EModifiers,
    EModifier,
    EGroup,
    ETimeWindows,
    ENone,
}
