/*
 * Keeps two id histories, one for food and one for beverage, each held both as a set for lookups
 * and as a JSONArray for output. init reads the arrays and builds the sets from them,
 * addIdToHistories adds an id to a set and rebuilds the matching array, and initObject writes the
 * arrays out. Category types other than food and beverage are ignored by both addIdToHistories and
 * exist.
 */
package com.obnerex.patron.data;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class UFOMenuHistories extends UFOData {
    private static final String JSON_FOOD_ITEM_IDS = "food_ids";
    private static final String JSON_BEVERAGE_ITEM_IDS = "beverage_ids";
    private JSONArray mFoodIds = null;
    private void setFoodIds(JSONArray foodIds) { mFoodIds = foodIds; }
    private JSONArray mBeverageIds = null;
    private void setBeverageIds(JSONArray beverageIds) { mBeverageIds = beverageIds; }

    /**
     * A set stays null until init reads its array or the first id of that type is added.
     */
    private Set<String> mFoodIdSet = null;
    private Set<String> mBeverageIdSet = null;
    UFOMenuHistories() { super(UFODataType.EMenuHistories); }
    UFOMenuHistories(JSONObject jsonObject) throws JSONException {
        this();
        init(jsonObject);
    }

    //init
    @Override
    protected void init(JSONObject jsonObject) throws JSONException {
        // Unlike UFOMenu.init, this does not call super.init, so only the two id keys are read.
        if (jsonObject != null) {
            if (hasValue(jsonObject, JSON_FOOD_ITEM_IDS)) {
                mFoodIds = jsonObject.optJSONArray(JSON_FOOD_ITEM_IDS);
                mFoodIdSet = jsonArrayToSet(mFoodIds);
            }
            if (hasValue(jsonObject, JSON_BEVERAGE_ITEM_IDS)) {
                mBeverageIds = jsonObject.optJSONArray(JSON_BEVERAGE_ITEM_IDS);
                mBeverageIdSet = jsonArrayToSet(mBeverageIds);
            }
        }
    }

    @Override
    protected void initObject(JSONObject object) throws JSONException {
        if (object != null) {
            putJSONObject(object, JSON_FOOD_ITEM_IDS, mFoodIds, null);
            putJSONObject(object, JSON_BEVERAGE_ITEM_IDS, mBeverageIds, null);
        }
    }

    /**
     * Returns true only when the id was not already present; for a duplicate nothing changes and
     * the array is not rebuilt.
     */
    boolean addIdToHistories(UFOCategoryType categoryType, String itemId) {
        boolean isNew = false;
        switch (categoryType) {
            case EFood:
                if (mFoodIdSet == null) {
                    mFoodIdSet = new HashSet<>();
                }
                isNew = mFoodIdSet.add(itemId);
                if (isNew) {
                    setFoodIds(setToJSONArray(mFoodIdSet));
                }
                break;
            case EBeverage:
                if (mBeverageIdSet == null) {
                    mBeverageIdSet = new HashSet<>();
                }
                isNew = mBeverageIdSet.add(itemId);
                if (isNew) {
                    setBeverageIds(setToJSONArray(mBeverageIdSet));
                }
                break;
        }
        return isNew;
    }

    /**
     * Returns false when that type's set was never created or the type is neither food nor
     * beverage.
     */
    public boolean exist(UFOCategoryType categoryType, String itemId) {
        boolean isFound = false;
        switch (categoryType) {
            case EFood:
                if (mFoodIdSet != null) {
                    isFound = mFoodIdSet.contains(itemId);
                }
                break;
            case EBeverage:
                if (mBeverageIdSet != null) {
                    isFound = mBeverageIdSet.contains(itemId);
                }
                break;
        }
        return isFound;
    }

    @Override
    public String toString() {
        return "(" +
                "foodIds: " + mFoodIds + ", " +
                "beverageIds: " + mBeverageIds +
                ")";
    }
}
