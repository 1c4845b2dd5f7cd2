/*
 * Holds one line of an order as a UFOData record of type EOrderItem, read from a JSON object and
 * written back to one. The constructor gives each field an empty, zero or null default and then
 * calls init, which overwrites only the keys present and derives the category name and display
 * label from the first entry of the categories and labels arrays. initObject writes the fields
 * out, and update merges another item field by field and reports whether anything changed. The
 * remaining methods format modifiers, total the price and test the categories for alcohol.
 */
package com.obnerex.patron.data;

import java.util.ArrayList;
import java.util.Locale;

import com.obnerex.patron.util.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UFOOrderItem extends UFOData {
    private final static String TAG = "UFOOrderItem";

    private final static String JSON_MERCHANT_ID = "merchant_id";
    private final static String JSON_ORDER_ID = "order_id";
    private final static String JSON_ITEM_ID = "item_id";
    private final static String JSON_ITEM_NAME = "item_name";
    private final static String JSON_ITEM_PRICE = "item_price";
    private static final String JSON_DISCOUNT = "discount";
    private final static String JSON_ITEM_PRICE_CURRENCY = "item_price_currency";
    private final static String JSON_CATEGORIES = "categories";
    private final static String JSON_MODIFICATIONS = "modifications";
    private final static String JSON_LABELS = "labels";
    private final static String JSON_CHECK_INDEX = "check_index";
    private static final String JSON_PRINTED = "printed";
    private static final String JSON_REFUNDED = "refunded";

    /**
     * Keys inside the nested note object, not at the item's top level.
     */
    private static final String JSON_TIMESTAMP = "timestamp";
    private static final String JSON_REASON = "reason";

    private String mMerchantId;
    private String mOrderId;
    private String mItemId;
    private String mItemName;
    /**
     * Amounts are whole long values; setupPrice adds modifier amounts to mItemPrice and subtracts
     * mDiscount in the same unit.
     */
    private long mItemPrice;
    private long mDiscount;
    private String mItemPriceCurrency;
    private int mQuantity;
    /**
     * Flags stored as ints; isPrinted and isRefund treat only 1 as true, so 0, 2 or -1 all read as
     * false.
     */
    private int mPrinted;
    private int mRefunded;
    /**
     * Read from note.timestamp; stays 0 when the item has no note.
     */
    private long mPickUpTime;
    private String mReason;

    /**
     * Raw arrays kept as parsed; null means the key was absent or its value was not an array.
     */
    private JSONArray mCategories;
    private JSONArray mModifications;
    private JSONArray mLabels;

    /**
     * Derived values: mPrice is set by setupPrice or copied in update, while mCategoryName and
     * mDisplayLabel come from the first category and label.
     */
    private long mPrice;
    private String mCategoryName;
    private String mDisplayLabel;
    private int mCheckIndex;

    /**
     * Defaults are set before init so that any key missing from the JSON leaves an empty string or
     * zero. update calls equals on this item's string fields and needs them non-null.
     */
    public UFOOrderItem(JSONObject jsonObject) throws JSONException {
        super(UFODataType.EOrderItem);
        mMerchantId = "";
        mOrderId = "";
        mItemId = "";
        mItemName = "";
        mItemPrice = 0;
        mDiscount = 0L;
        mItemPriceCurrency = "";
        mQuantity = 0;
        mPrinted = 0;
        mRefunded = 0;
        mPickUpTime = 0;
        mReason = "";

        mCategories = null;
        mModifications = null;
        mLabels = null;

        mPrice = 0;
        mCategoryName = "";
        mDisplayLabel = "";
        mCheckIndex = 0;

        init(jsonObject);
    }

    public JSONArray getLabels() {
        return mLabels;
    }

    public void setLabels(JSONArray labels) {
        mLabels = labels;
    }

    public String getMerchantId() {
        return mMerchantId;
    }

    public void setMerchantId(String merchantId) {
        mMerchantId = merchantId;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public void setOrderId(String orderId) {
        mOrderId = orderId;
    }

    public String getItemId() {
        return mItemId;
    }

    public void setItemId(String itemId) {
        mItemId = itemId;
    }

    @Override
    public String getName() {
        return getItemName();
    }

    public String getItemName() {
        return mItemName;
    }

    public void setItemName(String itemName) {
        mItemName = itemName;
    }

    public int getCheckIndex() { return mCheckIndex; }
    public void setCheckIndex(int checkIndex) {
        mCheckIndex = checkIndex;
    }

    public long getPickUpTime() {
        return mPickUpTime;
    }

    public void setPickUpTime(long pickUpTime) {
        mPickUpTime = pickUpTime;
    }

    public String getReason() {
        return mReason;
    }

    public void setReason(String reason) {
        mReason = reason;
    }

    /**
     * Returns the cached total, which stays 0 until setupPrice runs or update copies a price from
     * another item.
     */
    @Override
    public long getPrice() {
        return mPrice;
    }

    /**
     * Totals the base price, each modification's amount and the discount. Item price 1000 with
     * modifications of 150 and -50 and a discount of 100 gives 1000 + 150 - 50 - 100 = 1000.
     * Negative amounts are added as they are, unlike modifiersPrice, which drops them. If a
     * modification cannot be read, the JSONException is caught and mPrice takes the total summed
     * so far, without the discount.
     */
    void setupPrice() {
        long totalPrice = getItemPrice();
        try {
            if (mModifications != null && mModifications.length() > 0) {
                for (int i = 0; i < mModifications.length(); i++) {
                    JSONObject modification = mModifications.getJSONObject(i);
                    if (hasValue(modification, "amount"))
                        totalPrice += modification.getLong("amount");
                }
            }

            if (mDiscount != 0L)
                totalPrice -= mDiscount;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mPrice = totalPrice;
    }

    public long getItemPrice() {
        return mItemPrice;
    }

    public void setItemPrice(long itemPrice) {
        mItemPrice = itemPrice;
    }

    public long getDiscount() {
        return mDiscount;
    }

    public void setDiscount(long discount) {
        mDiscount = discount;
    }

    /**
     * Maps the stored currency code to a display symbol through AppUtils; modifiersName uses it
     * for the price suffix.
     */
    @Override
    public String symbol() {
        return AppUtils.getCurrencySymbol(getItemPriceCurrency());
    }

    public String getItemPriceCurrency() {
        return mItemPriceCurrency;
    }

    public void setItemPriceCurrency(String itemPriceCurrency) {
        mItemPriceCurrency = itemPriceCurrency;
    }

    public int getQuantity() {
        return mQuantity;
    }

    public void setQuantity(int quantity) {
        mQuantity = quantity;
    }

    public boolean isPrinted() {
        return mPrinted == 1;
    }

    public int getPrinted() {
        return mPrinted;
    }

    public void setPrinted(int printed) {
        mPrinted = printed;
    }

    public int getRefunded() {
        return mRefunded;
    }

    public void setRefunded(int refunded) {
        mRefunded = refunded;
    }

    public boolean isRefund() {
        return mRefunded == 1;
    }

    public JSONArray getCategories() {
        return mCategories;
    }

    public void setCategories(JSONArray categories) {
        mCategories = categories;
    }

    public String categoryName() {
        return  mCategoryName;
    }

    /**
     * Only the first category's name is used. A null or empty array, or a first entry without a
     * name, leaves the name empty. A first entry that is not an object throws out of init. This
     * must run after mCategories is assigned.
     */
    private void setupCategoryName() throws JSONException {
        String categoryName = "";
        if (mCategories != null && mCategories.length() > 0) {
            JSONObject category = mCategories.getJSONObject(0);
            if (hasValue(category, "name"))
                categoryName = category.getString("name");
        }
        mCategoryName = categoryName;
    }

    public String getDisplayLabel() {
        return mDisplayLabel;
    }

    /**
     * Applies the same first-entry rule as setupCategoryName to the labels.
     */
    private void setUpLabel() throws JSONException {
        String labelName = "";
        if (mLabels != null && mLabels.length() > 0) {
            JSONObject label = mLabels.getJSONObject(0);
            if (hasValue(label, "name"))
                labelName = label.getString("name");
        }
        mDisplayLabel = labelName;
    }

    /**
     * Builds the text shown for one modifier: a bullet, the name and, only when the amount is
     * above zero, the price in parentheses. For name Cheese and amount 150 the result is " •
     * Cheese (+" followed by symbol(), the formatted 150 and ")". An amount of 0 or below gives
     * just " • Cheese". A null modifier, or one without a name, gives an empty string.
     */
    public String modifiersName(JSONObject modifier) throws JSONException {
        String modifierName = "";
        if (modifier != null && hasValue(modifier, "name")) {
            String modifierPrice = "";
            if (hasValue(modifier, "amount")) {
                long price = modifier.getLong("amount");
                if (price > 0)
                    modifierPrice = String.format(Locale.US, " (+%s%s)", symbol(), AppUtils.formatPrice(price));
            }
            modifierName = " • " + modifier.getString("name") + modifierPrice;
        }
        return modifierName;
    }

    /**
     * Returns the modifier's amount when it is above zero and 0 otherwise, so negative amounts and
     * null modifiers add nothing. This is the same filter that modifiersName applies.
     */
    public long modifiersPrice(JSONObject modifier) throws JSONException {
        long modifierPrice = 0L;
        if (modifier != null && hasValue(modifier, "amount")) {
            long price = modifier.getLong("amount");
            if (price > 0)
                modifierPrice = price;
        }
        return modifierPrice;
    }

    public JSONArray getModifications() {
        return mModifications;
    }

    /**
     * Replaces the array only when the base class's update(old, new) reports a change, and passes
     * that result back so callers know whether anything changed.
     */
    private boolean setModifications(JSONArray modifications) {
        boolean isUpdated = update(mModifications, modifications);
        if (isUpdated)
            mModifications = modifications;
        return isUpdated;
    }

    /**
     * Converts the raw array into EModification records. Returns null when there is no array or
     * the conversion throws, so callers must check for null as well as for an empty list.
     */
    public ArrayList<UFOData> modificationList() {
        ArrayList<UFOData> itemList = null;
        if (mModifications != null) {
            try {
                itemList = jsonArrayToList(mModifications, UFODataType.EModification);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return itemList;
    }

    public boolean setModificationList(ArrayList<UFOData> modificationList) {
        // An empty list becomes null, so clearing the modifications stores null rather than an
        // empty array.
        JSONArray modifications = (modificationList != null && !modificationList.isEmpty()) ? dataListToJSONArray(modificationList) : null;
        return setModifications(modifications);
    }

    /**
     * Returns true as soon as any category has alcohol equal to 1. Other values, a missing key or
     * no categories give false. A value that getInt cannot read as a number throws.
     */
    public boolean checkAlcohol() throws JSONException {
        if (mCategories != null && mCategories.length() > 0) {
            for (int i = 0; i < mCategories.length(); i++) {
                JSONObject category = mCategories.getJSONObject(i);
                if (hasValue(category, "alcohol") && category.getInt("alcohol") == 1) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected void init(JSONObject jsonObject) throws JSONException {
        super.init(jsonObject);
        if (jsonObject != null) {
            if (hasValue(jsonObject, JSON_MERCHANT_ID)) {
                mMerchantId = jsonObject.getString(JSON_MERCHANT_ID);
            }
            if (hasValue(jsonObject, JSON_ORDER_ID)) {
                mOrderId = jsonObject.getString(JSON_ORDER_ID);
            }
            if (hasValue(jsonObject, JSON_ITEM_ID)) {
                mItemId = jsonObject.getString(JSON_ITEM_ID);
            }
            if (hasValue(jsonObject, JSON_ITEM_NAME)) {
                mItemName = jsonObject.getString(JSON_ITEM_NAME);
            }
            if (hasValue(jsonObject, JSON_ITEM_PRICE)) {
                mItemPrice = jsonObject.getLong(JSON_ITEM_PRICE);
            }
            if (hasValue(jsonObject, JSON_DISCOUNT)) {
                mDiscount = jsonObject.getLong(JSON_DISCOUNT);
            }
            if (hasValue(jsonObject, JSON_ITEM_PRICE_CURRENCY)) {
                mItemPriceCurrency = jsonObject.getString(JSON_ITEM_PRICE_CURRENCY);
            }
            if (hasValue(jsonObject, "quantity")) {
                mQuantity = jsonObject.getInt("quantity");
            }
            if (hasValue(jsonObject, JSON_PRINTED)) {
                mPrinted = jsonObject.getInt(JSON_PRINTED);
            }
            // The array must be stored before setupCategoryName, which reads mCategories.
            // optJSONArray yields null for a non-array value, which leaves the name empty.
            if (hasValue(jsonObject, JSON_CATEGORIES)) {
                mCategories = jsonObject.optJSONArray(JSON_CATEGORIES);
                setupCategoryName();
            }
            if (hasValue(jsonObject, JSON_MODIFICATIONS)) {
                mModifications = jsonObject.optJSONArray(JSON_MODIFICATIONS);
            }
            // refunded and check_index use optInt, so a non-numeric value becomes 0 instead of
            // throwing like the getInt reads above.
            if (hasValue(jsonObject, JSON_REFUNDED)) {
                mRefunded = jsonObject.optInt(JSON_REFUNDED);
            }
            if (hasValue(jsonObject, JSON_LABELS)) {
                mLabels = jsonObject.optJSONArray(JSON_LABELS);
                setUpLabel();
            }
            if (hasValue(jsonObject, JSON_CHECK_INDEX)) {
                mCheckIndex = jsonObject.optInt(JSON_CHECK_INDEX);
            }
            // note must be a JSON object, because getJSONObject throws for any other value and
            // that aborts init and the constructor. The pick-up time and reason are read only from
            // inside it.
            if (hasValue(jsonObject, "note")) {
                JSONObject note = jsonObject.getJSONObject("note");
                if (note != null) {
                    if (hasValue(note, JSON_TIMESTAMP)) {
                        mPickUpTime = note.getLong(JSON_TIMESTAMP);
                    }
                    if (hasValue(note, JSON_REASON)) {
                        mReason = note.getString(JSON_REASON);
                    }
                }
            }
        }
    }

    @Override
    protected void initObject(JSONObject jsonObject) throws JSONException {
        super.initObject(jsonObject);
        if (jsonObject != null) {
            putJSONObject(jsonObject, JSON_MERCHANT_ID, mMerchantId, "");
            putJSONObject(jsonObject, JSON_ORDER_ID, mOrderId, "");
            putJSONObject(jsonObject, "quantity", mQuantity, 0);
            putJSONObject(jsonObject, JSON_PRINTED, mPrinted, 0);

            putJSONObject(jsonObject, JSON_ITEM_ID, mItemId, "");
            putJSONObject(jsonObject, JSON_ITEM_NAME, mItemName, "");

            putJSONObject(jsonObject, JSON_ITEM_PRICE_CURRENCY, mItemPriceCurrency, "");
            putJSONObject(jsonObject, JSON_ITEM_PRICE, mItemPrice, 0L);

            putJSONObject(jsonObject, JSON_CATEGORIES, mCategories, null);
            putJSONObject(jsonObject, JSON_MODIFICATIONS, mModifications, null);
            putJSONObject(jsonObject, JSON_LABELS, mLabels, null);
            putJSONObject(jsonObject, JSON_DISCOUNT, mDiscount, -1L);
        }
    }

    @Override
    public boolean update(Object object) {
        boolean isUpdate = false;
        if (object instanceof UFOOrderItem) {
            // The result of super.update is kept even when every item field matches.
            if (super.update(object)) isUpdate = true;

            UFOOrderItem orderItem = (UFOOrderItem)object;

            if (!mMerchantId.equals(orderItem.mMerchantId)) {
                mMerchantId = orderItem.mMerchantId;
                isUpdate = true;
            }
            if (!mOrderId.equals(orderItem.mOrderId)) {
                mOrderId = orderItem.mOrderId;
                isUpdate = true;
            }
            if (!mItemId.equals(orderItem.mItemId)) {
                mItemId = orderItem.mItemId;
                isUpdate = true;
            }
            if (!mItemName.equals(orderItem.mItemName)) {
                mItemName = orderItem.mItemName;
                isUpdate = true;
            }
            if (mItemPrice != orderItem.mItemPrice) {
                mItemPrice = orderItem.mItemPrice;
                isUpdate = true;
            }
            if (!mItemPriceCurrency.equals(orderItem.mItemPriceCurrency)) {
                mItemPriceCurrency = orderItem.mItemPriceCurrency;
                isUpdate = true;
            }
            if (mQuantity != orderItem.mQuantity) {
                mQuantity = orderItem.mQuantity;
                isUpdate = true;
            }
            if (mPrinted != orderItem.mPrinted) {
                mPrinted = orderItem.mPrinted;
                isUpdate = true;
            }

            if (!isArrayEquals(mCategories, orderItem.mCategories)) {
                mCategories = orderItem.mCategories;
                isUpdate = true;
            }
            if (!isArrayEquals(mModifications, orderItem.mModifications)) {
                mModifications = orderItem.mModifications;
                isUpdate = true;
            }
            // mDisplayLabel is copied only here, so two items with equal labels each keep their
            // own display label.
            if (!isArrayEquals(mLabels, orderItem.mLabels)) {
                mLabels = orderItem.mLabels;
                mDisplayLabel = orderItem.mDisplayLabel;
                isUpdate = true;
            }
            if (mDiscount != orderItem.mDiscount) {
                mDiscount = orderItem.mDiscount;
                isUpdate = true;
            }
            if (mPrice != orderItem.mPrice) {
                mPrice = orderItem.mPrice;
                isUpdate = true;
            }
            if (!mCategoryName.equals(orderItem.mCategoryName)) {
                mCategoryName = orderItem.mCategoryName;
                isUpdate = true;
            }

            if (mRefunded != orderItem.mRefunded) {
                mRefunded = orderItem.mRefunded;
                isUpdate = true;
            }

            if (mCheckIndex != orderItem.mCheckIndex) {
                mCheckIndex = orderItem.mCheckIndex;
                isUpdate = true;
            }

            if (mPickUpTime != orderItem.mPickUpTime) {
                mPickUpTime = orderItem.mPickUpTime;
                isUpdate = true;
            }

            if (!mReason.equals(orderItem.mReason)) {
                mReason = orderItem.mReason;
                isUpdate = true;
            }
        }
        return isUpdate;
    }

    @Override
    public String toString() {
        return "(" + super.toString() + ", Quantity: " + mQuantity + ", Printed: " + mPrinted + ", Refunded: " + mRefunded + ", OrderId: " + mOrderId + ", ItemId: " + mItemId +
            ", ItemName: " + mItemName + ", ItemPrice: " + mItemPrice + ", ItemPriceCurrency: " + mItemPriceCurrency +
            ", Categories: " + mCategories + ", Label: " + mLabels + ", CheckIndex: " + mCheckIndex +
            ", Modifications: " + mModifications + ")";
    }
}
