/*
 * Holds one menu item read from a JSON object. The constructor runs init, which copies each key
 * that is present into a field; initObject writes the same keys back; update copies every
 * differing field from another instance and reports whether anything changed. isVisible decides
 * visibility from stock, then a status code, and for status 0 or 1 it consults the merchant's
 * category or this item's own script through ScriptHelper, reusing its last answer for ten seconds
 * while the same category id is asked. Default and recent prices are worked out by building a
 * UFOLineItem from a set of modifiers and summing it.
 */
package com.obnerex.patron.data;

import android.text.TextUtils;
import android.util.Log;

import com.obnerex.patron.data.script.UFOScItem;
import com.obnerex.patron.data.script.UFOScMenu;
import com.obnerex.patron.helpers.DataHelpers;
import com.obnerex.patron.helpers.ScriptHelper;
import com.obnerex.patron.helpers.UFORealTimeHelper;
import com.obnerex.patron.util.AppUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UFOMenu extends UFOData {
    private static final String TAG = "UFOMenu";

    /**
     * Starts as "" and init only replaces it through getString, so update can call equals on it
     * without a null check; isVisible uses it to find the Merchant.
     */
    private String mMerchantId = "";
    private JSONArray mModifierGroupIds = null;
    private JSONArray mCategoryIds = null;
    private long mPrice = 0;
    private String mPriceCurrency = "";
    private JSONArray mTaxRates = null;
    private String mImageURL = "";
    private String mDescription = "";
    /**
     * Only the value 1 counts as hidden in hidden(); any other number is shown.
     */
    private int mHidden = 0;
    private String mScriptId = "";
    /**
     * When non-null and non-empty, scriptHidden and execute run ScriptHelper on a UFOScMenu; when
     * merely non-null, hasMultiplePrice is true and getTimeWindows builds windows from it.
     */
    private JSONArray mScript = null;
    /**
     * isVisible reads this as 0 = the category decides, 1 = this item's script decides, 2 = never
     * shown, anything else = shown.
     */
    private int mStatus = 0;
    /**
     * 0 means sold out and makes isVisible false whatever mStatus is; a negative stock is not 0
     * and so falls through to the status check.
     */
    private int mStock = 0;
    /**
     * Filled by setupDefaultPrice, and the next field by setupRecentPrice; both stay 0 until those
     * are called.
     */
    private double mDefaultPrice = 0;
    private double mRecentPrice = 0;

    private static final String JSON_MODIFIER_GROUP_IDS = "modifier_group_ids";
    private static final String JSON_CATEGORY_IDS = "category_ids";
    private static final String JSON_DEAL_IDS = "deal_ids";
    private static final String JSON_TAX_RATES = "tax_rates";
    private static final String JSON_CATEGORY_UFO = "category_ufo";//food/beverage
    private static final String JSON_PRICE_TYPE = "price_type";
    private static final String JSON_SCRIPT_ID = "script_id";
    private static final String JSON_SERVICE_TYPE = "service_type";//dine in/takeaway
    private UFOPriceType mPriceType = UFOPriceType.ENone;
    private UFOCategoryType mCategoryType = UFOCategoryType.EFood;
    private UFOMenuServiceType mServiceType = UFOMenuServiceType.ENone;

    private JSONArray mDealIds;

    /**
     * Cache for isVisible: the time of the last computation, its result and the category id it was
     * for; a null id and time 0 mean the first call with a non-null id always computes.
     */
    private long lastRunScripTime = 0;
    private boolean lastVisible = false;
    private String lastCategoryId = null;

    /**
     * Receives groups through addToDataList, which re-sorts it after every add.
     */
    private DataList mModifierGroupList = new DataList();
    /**
     * Built lazily by getTimeWindows and reset to null by update when the script changes, so the
     * next call rebuilds it.
     */
    private ArrayList<UFOTimeWindow> mTimeWindowList = null;

    /**
     * Any JSONException thrown by init, such as tax_rates or script not being an array, escapes
     * the constructor.
     */
    public UFOMenu(JSONObject jsonObject) throws JSONException {
        super(UFODataType.EMenu);
        init(jsonObject);
    }

    public String getMerchantId() {
        return mMerchantId;
    }
    public void setMerchantId(String merchantId) {
        mMerchantId = merchantId;
    }

    /**
     * Checks only the ids read from JSON; existGroupList checks the groups actually loaded into
     * the DataList.
     */
    public boolean existModifierGroup() {
        return mModifierGroupIds != null && mModifierGroupIds.length() > 0;
    }
    public JSONArray getModifierGroupIds() {
        return mModifierGroupIds;
    }
    public void setModifierGroupIds(JSONArray modifierGroupIds) {
        mModifierGroupIds = modifierGroupIds;
    }

    public JSONArray getCategoryIds() {
        return mCategoryIds;
    }
    /**
     * Returns the first category id that isVisible accepts, else the first id. Returns "" when
     * there are no ids.
     */
    public String categoryId() {
        String strCategoryId = "";
        if (mCategoryIds != null && mCategoryIds.length() > 0) {
            try {
                // Each isVisible call with a new id becomes the cache key, so after this loop the
                // cache holds the result for the last id tried; e.g. ids ["a","b"] with "a" hidden
                // and "b" visible return "b".
                for (int i = 0; i < mCategoryIds.length(); i++) {
                    strCategoryId = mCategoryIds.getString(i);
                    if (isVisible(strCategoryId)) {
                        return strCategoryId;
                    }
                }
                // Reached when no id is visible: the first id is returned even though it is
                // hidden.
                return mCategoryIds.getString(0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return strCategoryId;
    }

    @Override
    public long getPrice() {
        return mPrice;
    }
    @Override
    protected UFOScItem execute() {
        UFOScMenu item = new UFOScMenu(this);
        if (getScript() != null && getScript().length() > 0) {
            Log.d("UFOMenu", "execute script " + getId());
            ScriptHelper.getInstance().updateItemPrice(item);
        }
        return item;
    }

    public void setPrice(long price) {
        mPrice = price;
    }

    /**
     * True for any non-null script, including an empty array.
     */
    public boolean hasMultiplePrice() {
        return mScript != null;
    }

    public int getStatus() {
        return mStatus;
    }
    public void setStatus(int status) {
        mStatus = status;
    }

    public int getStock() {
        return mStock;
    }
    public void setStock(int stock) {
        mStock = stock;
    }

    /**
     * Result is cached in lastVisible and reused for up to 10 s while the same categoryId is
     * passed; a different categoryId computes a new result.
     */
    public boolean isVisible(String categoryId) {
        CategoryData category = null;
        // Recomputes when more than 10 000 ms have passed or the id differs; e.g. "a" at 0 s
        // computes, "a" at 5 s reuses the result, and "b" at 6 s computes again and resets the
        // timer.
        if ((UFORealTimeHelper.getInstance().getCurrentTimeMillis() - lastRunScripTime) > 10 * 1000
                || !TextUtils.equals(categoryId, lastCategoryId)) {
            lastRunScripTime = UFORealTimeHelper.getInstance().getCurrentTimeMillis();
            lastCategoryId = categoryId;
            Log.d("UFOMenu", "menu - " + getId() + " run isVisible");
            // Stock is checked before status, so a sold-out item stays hidden even when its status
            // would show it.
            if (mStock == 0) {
                lastVisible = false; //sold out menu
            } else {
                switch (mStatus) {
                    case 0:
                        // Visibility follows the category's script-hidden flag, with the category
                        // looked up in the merchant found by mMerchantId.
                        Merchant merchant = (Merchant)DataHelpers.getInstance().getMerchantById(mMerchantId);
                        if (merchant != null) {
                            category = (CategoryData) merchant.getCategory(categoryId);
                            if (category != null) {
                                lastVisible = !category.scriptHidden();
                            } else {
                                lastVisible = false; //category not exist;
                            }
                        } else {
                            lastVisible = false; //merchant not found
                        }
                        break;
                    case 1:
                        // Uses this item's script when it has one, otherwise the plain hidden
                        // flag.
                        lastVisible = !scriptHidden();
                        break;
                    case 2:
                        lastVisible = false;
                        break;
                    default:
                        lastVisible = true;
                        break;
                }
            }
            return lastVisible;
        }
        return lastVisible;
    }

    @Override
    public String symbol() {
        // The symbol is derived from the stored currency code through AppUtils.
        return AppUtils.getCurrencySymbol(getPriceCurrency());
    }

    public String getPriceCurrency() {
        return mPriceCurrency;
    }
    public void setPriceCurrency(String priceCurrency) {
        mPriceCurrency = priceCurrency;
    }

    public JSONArray getTaxRates() {
        return mTaxRates;
    }
    public void setTaxRate(JSONArray taxRate) {
        mTaxRates = taxRate;
    }

    public String getImageURL() {
        return mImageURL;
    }
    public void setImageURL(String image) {
        mImageURL = image;
    }

    public String getDescription() {
        return mDescription;
    }
    public void setDescription(String description) {
        mDescription = description;
    }

    @Override
    public boolean hidden() {
        return mHidden == 1;
    }

    @Override
    public boolean scriptHidden() {
        boolean hidden = false;
        if (mScript != null && mScript.length() > 0) {
            UFOScMenu item = new UFOScMenu(this);
            ScriptHelper.getInstance().updateItemPrice(item);
            hidden = item.isHidden();
        }
        else {
            hidden = hidden();
        }

        return hidden;
    }
    public int getHidden() {
        return mHidden;
    }
    public void setHidden(int hidden) {
        mHidden = hidden;
    }

    public String getScriptId() {
        return mScriptId;
    }

    public JSONArray getScript() {
        return mScript;
    }

    /**
     * The windows are built once from the script and merchant id and then reused; a null script
     * always yields null and drops any cached list.
     */
    public ArrayList<UFOTimeWindow> getTimeWindows() {
        if (mScript != null) {
            if (mTimeWindowList == null) {
                mTimeWindowList = initTimeWindows(mScript, mMerchantId);
            }
        } else {
            mTimeWindowList = null;
        }
        return mTimeWindowList;
    }

    /**
     * Scans every script entry, and the last entry holding the key wins; e.g.
     * [{"k":"1"},{"k":"2"}] gives "2". Returns "" when no entry has the key; on a JSONException,
     * for example an entry that is not an object, it keeps whatever value it had found before that
     * entry.
     */
    public String getScript(String keyname) {
        String value = "";
        try {
            if (mScript != null) {
                for (int i = 0; i < mScript.length(); i++) {
                    if (hasValue(mScript.getJSONObject(i), keyname)) {
                        value = mScript.getJSONObject(i).getString(keyname);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return value;
    }

    public UFOPriceType getPriceType() {
        return mPriceType;
    }
    public void setPriceType(UFOPriceType priceType) {
        mPriceType = priceType;
    }

    public UFOCategoryType getCategoryType() { return mCategoryType; }
    public void setCategoryType(UFOCategoryType categoryType) { mCategoryType = categoryType; }

    public UFOMenuServiceType getServiceType() { return mServiceType; }
    public void setServiceType(UFOMenuServiceType serviceType) { mServiceType = serviceType; }

    public UFOData modifierGroup(String groupId) {
        return mModifierGroupList != null ? mModifierGroupList.getItem(groupId) : null;
    }

    public boolean existGroupList() {
        return mModifierGroupList != null && mModifierGroupList.size() > 0;
    }
    public ArrayList<UFOData> modifierGroupList() {
        return mModifierGroupList != null ? mModifierGroupList.getItems() : null;
    }

    /**
     * Collects the default modifiers of every ModifierGroup that has some available modifier;
     * other entries and groups with nothing available add nothing. It iterates a copy of the group
     * list rather than the list itself.
     */
    public ArrayList<UFOData> defaultModifiers() {
        ArrayList<UFOData> modifiers = new ArrayList<>();
        ArrayList<UFOData> groups = modifierGroupList();
        if (groups != null ) {
            for (UFOData data : new ArrayList<>(groups)) {
                if (data instanceof ModifierGroup) {
                    ModifierGroup group = (ModifierGroup)data;
                    if (!group.hasNoAvailableModifiers()) {
                        modifiers.addAll(group.getDefaultModifiers());
                    }
                }
            }
        }
        return modifiers;
    }
    @Override
    public void setupDefaultPrice() {
        UFOLineItem lineItem = new UFOLineItem(this);
        lineItem.initGroupToModifiers(defaultModifiers());
        lineItem.setupPrice();
        lineItem.setupTax();
        mDefaultPrice = lineItem.sum(true);
    }
    public double getDefaultPrice() {
        return mDefaultPrice;
    }
    public void setDefaultPrice(double defaultPrice) {
        mDefaultPrice = defaultPrice;
    }

    /**
     * Same steps as setupDefaultPrice, but using the modifiers the merchant holds for this menu
     * id; merchant must not be null.
     */
    public void setupRecentPrice(Merchant merchant) {
        UFOLineItem lineItem = new UFOLineItem(this);
        lineItem.initGroupToModifiers(merchant.getModifiersForMenu(getId()));
        lineItem.setupPrice();
        lineItem.setupTax();
        mRecentPrice = lineItem.sum(true);
    }
    public double getRecentPrice() {
        return mRecentPrice;
    }
    public void setRecentPrice(double recentPrice) {
        mRecentPrice = recentPrice;
    }

    public JSONArray getDealIds() {
        return mDealIds;
    }

    /**
     * Only the first deal id is used; an empty array makes getString(0) throw, which is caught and
     * leaves the result null.
     */
    public UFOData getDiscountDeal() {
        UFOData deal = null;
        try {
            if (mDealIds != null) {
                String dealId = mDealIds.getString(0);
                deal = DataHelpers.getInstance().getDealById(dealId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return deal;
    }

    //init
    @Override
    protected void init(JSONObject jsonObject) throws JSONException {
        super.init(jsonObject);
        if (jsonObject != null) {
            if (hasValue(jsonObject, "merchant_id")) {
                mMerchantId = jsonObject.getString("merchant_id");
            }

            if (hasValue(jsonObject, JSON_MODIFIER_GROUP_IDS)) {
                mModifierGroupIds = jsonObject.optJSONArray(JSON_MODIFIER_GROUP_IDS);
            }

            if (hasValue(jsonObject, JSON_CATEGORY_IDS)) {
                mCategoryIds = jsonObject.optJSONArray(JSON_CATEGORY_IDS);
            }

            if (hasValue(jsonObject, "price")) {
                mPrice = jsonObject.getLong("price");
            }

            if (hasValue(jsonObject, "price_currency")) {
                mPriceCurrency = jsonObject.getString("price_currency");
            }

            if (hasValue(jsonObject, JSON_TAX_RATES)) {
                mTaxRates = jsonObject.getJSONArray(JSON_TAX_RATES);
            }

            if (hasValue(jsonObject, "image")) {
                mImageURL = jsonObject.getString("image");
            }

            if (hasValue(jsonObject, "description")) {
                mDescription = jsonObject.getString("description");
            }

            if (hasValue(jsonObject, "hidden")) {
                mHidden = jsonObject.getInt("hidden");
            }

            if (hasValue(jsonObject, JSON_SCRIPT_ID)) {
                mScriptId = jsonObject.getString(JSON_SCRIPT_ID);
            }

            if (hasValue(jsonObject, "script")) {
                mScript = jsonObject.getJSONArray("script");
            }

            if (hasValue(jsonObject, JSON_PRICE_TYPE)) {
                mPriceType = UFOPriceType.fromValue(jsonObject.getString(JSON_PRICE_TYPE));
            }

            if (hasValue(jsonObject, JSON_CATEGORY_UFO)) {
                UFOCategoryType type = UFOCategoryType.fromValue(jsonObject.getString(JSON_CATEGORY_UFO));
                // A category value that maps to ENone is stored as EFood, so this field never ends
                // up ENone through init.
                mCategoryType = type == UFOCategoryType.ENone ? UFOCategoryType.EFood : type;
            }

            if (hasValue(jsonObject, JSON_SERVICE_TYPE)) {
                // An unknown service code resolves to EBoth through getType.
                mServiceType = UFOMenuServiceType.getType(jsonObject.getInt(JSON_SERVICE_TYPE));
            }

            if (hasValue(jsonObject, "status")) {
                mStatus = jsonObject.getInt("status");
            }

            if (hasValue(jsonObject, "stock")) {
                mStock = jsonObject.getInt("stock");
            }

            if (hasValue(jsonObject, JSON_DEAL_IDS)) {
                mDealIds = jsonObject.optJSONArray(JSON_DEAL_IDS);
            }
        }
    }

    @Override
    protected void initObject(JSONObject object) throws JSONException {
        super.initObject(object);
        if (object != null) {
            putJSONObject(object, "merchant_id", mMerchantId, "");
            putJSONObject(object, JSON_MODIFIER_GROUP_IDS, mModifierGroupIds, null);
            putJSONObject(object, JSON_CATEGORY_IDS, mCategoryIds, null);
            putJSONObject(object, "price", mPrice, (long)0);
            putJSONObject(object, "price_currency", mPriceCurrency, "");
            putJSONObject(object, JSON_TAX_RATES, mTaxRates, null);
            putJSONObject(object, "image", mImageURL, "");
            putJSONObject(object, "description", mDescription, "");
            putJSONObject(object, "hidden", mHidden, 0);
            putJSONObject(object, JSON_SCRIPT_ID, mScriptId, "");
            putJSONObject(object, "script", mScript, "");
            putJSONObject(object, JSON_PRICE_TYPE, mPriceType.getValue(), "");
            putJSONObject(object, JSON_CATEGORY_UFO, mCategoryType.getValue(), "");
            putJSONObject(object, JSON_SERVICE_TYPE, mServiceType.type(), -1);
            putJSONObject(object, "status", mStatus, -1);
            putJSONObject(object, "stock", mStock, -2);
            putJSONObject(object, JSON_DEAL_IDS, mDealIds, null);
        }
    }

    @Override
    public void addToDataList(UFODataType dataType, Object data, boolean isFromCloud, boolean init) {
        switch (dataType) {
            case EModifierGroup: {
                mModifierGroupList = initDataList(mModifierGroupList);
                addDataToDataList(mModifierGroupList, data, isFromCloud, true, false);
                mModifierGroupList.sortItems();
            } break;
        }
    }

    @Override
    public JSONObject postBody() {
        return favoriteItem();
    }
    @Override
    public JSONObject deleteBody() {
        return favoriteItem();
    }
    private JSONObject favoriteItem() {
        JSONObject body = new JSONObject();
        try {
            putJSONObject(body, "item_id", getId(), "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return body;
    }

    @Override
    public void setupDataList(UFODataType dataType) {
        switch (dataType) {
            case EModifierGroup:
                setupDataList(mModifierGroupList);
                break;
        }
    }

    /**
     * Each of these change checks returns false when other is null.
     */
    boolean isCategoryTypeChanged(UFOMenu other) {
        return other != null && mCategoryType != other.mCategoryType;
    }

    boolean isModifierGroupIdsChanged(UFOMenu other) {
        return other != null && !isArrayEquals(mModifierGroupIds, other.mModifierGroupIds);
    }

    boolean isCategoryIdsChanged(UFOMenu other) {
        return other != null && !isArrayEquals(mCategoryIds, other.mCategoryIds);
    }

    boolean isStockChanged(UFOMenu other) {
        return other != null && mStock != other.mStock;
    }

    @Override
    public boolean update(Object other) {
        boolean isModified = false;
        if (other instanceof UFOMenu) {
            if (super.update(other)) {
                isModified = true;
            }
            UFOMenu menu = (UFOMenu) other;

            if (!mMerchantId.equals(menu.mMerchantId)) {
                mMerchantId = menu.mMerchantId;
                isModified = true;
            }
            if (!isArrayEquals(mModifierGroupIds, menu.mModifierGroupIds)) {
                mModifierGroupIds = menu.mModifierGroupIds;
                isModified = true;
            }
            if (!isArrayEquals(mCategoryIds, menu.mCategoryIds)) {
                mCategoryIds = menu.mCategoryIds;
                isModified = true;
            }
            if (mPrice != menu.mPrice) {
                mPrice = menu.mPrice;
                isModified = true;
            }
            if (!mPriceCurrency.equals(menu.mPriceCurrency)) {
                mPriceCurrency = menu.mPriceCurrency;
                isModified = true;
            }
            if (!isArrayEquals(mTaxRates, menu.mTaxRates)) {
                mTaxRates = menu.mTaxRates;
                isModified = true;
            }
            if (!mImageURL.equals(menu.mImageURL)) {
                mImageURL = menu.mImageURL;
                isModified = true;
            }
            if (!mDescription.equals(menu.mDescription)) {
                mDescription = menu.mDescription;
                isModified = true;
            }
            if (mPriceType != menu.mPriceType) {
                mPriceType = menu.mPriceType;
                isModified = true;
            }
            if (mCategoryType != menu.mCategoryType) {
                mCategoryType = menu.mCategoryType;
                isModified = true;
            }
            if (mServiceType != menu.mServiceType) {
                mServiceType = menu.mServiceType;
                isModified = true;
            }
            if (!mScriptId.equals(menu.mScriptId)) {
                mScriptId = menu.mScriptId;
                isModified = true;
            }
            if (!isArrayEquals(mScript, menu.mScript)) {
                mScript = menu.mScript;
                mTimeWindowList = null;
                isModified = true;
            }
            if (mHidden != menu.mHidden) {
                mHidden = menu.mHidden;
                isModified = true;
            }
            if (mStatus != menu.mStatus) {
                mStatus = menu.mStatus;
                isModified = true;
            }
            if (mStock != menu.mStock) {
                mStock = menu.mStock;
                isModified = true;
            }
            if (!isArrayEquals(mDealIds, menu.mDealIds)) {
                mDealIds = menu.mDealIds;
                isModified = true;
            }
        }
        return isModified;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other instanceof UFOMenu) {
            UFOMenu menu = (UFOMenu) other;
            if (getId().equals(menu.getId())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "(" + super.toString() + ", " +
                "MerchantId: " + mMerchantId + ", " +
                "ModifierGroupIds: " + mModifierGroupIds + ", " +
                "CategoryIds: " + mCategoryIds + ", " +
                "Price: " + mPrice + ", " +
                "PriceCurrency: " + mPriceCurrency + ", " +
                "TaxRate: " + mTaxRates + ", " +
                "ImageURL: " + mImageURL + ", " +
                "Description: " + mDescription + ", " +
                "Status: " + mStatus + ", " +
                "Stock: " + mStock + ", " +
                "Hidden: " + mHidden + ", " +
                "ScriptId: " + mScriptId + ", " +
                "PriceType: " + mPriceType.getValue() + ", " +
                "CategoryType: " + mCategoryType + ", " +
                "ServiceType:" + mServiceType + ", " +
                "mScript: " + mScript + ", " +
                "mDealIds" + mDealIds +
                ")";
    }
}
