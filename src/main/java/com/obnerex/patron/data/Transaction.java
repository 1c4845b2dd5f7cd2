/*
 * Models a payment transaction read from JSON: merchant and user ids, the amount, tip and refund
 * as longs, a currency code and the raw orders array. getOrders() parses the orders into order
 * objects on each call, and getName() uses the first one's merchant name. getDate() and symbol()
 * format the created time and currency through AppUtils, and fall back to the base class when
 * those values are missing.
 */
package com.obnerex.patron.data;

import android.text.TextUtils;

import java.util.ArrayList;

import com.obnerex.patron.util.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Transaction extends UFOData {
    private String merchantId = "";
    private String userId = "";
    private long amount = 0;
    private long refundAmount = 0;
    private long tipAmount = 0;
    /**
     * Kept as raw JSON and parsed on demand, so each getOrders() call builds a new list.
     */
    private JSONArray orders = null;
    private String currency = "";

    public Transaction(JSONObject object) throws JSONException {
        super(UFODataType.ETransaction);

        init(object);
    }

    /**
     * Items are created with UFODataType.EOrder; returns null if parsing throws.
     */
    public ArrayList getOrders() {
        ArrayList orderList = null;

        try {
            orderList = jsonArrayToList(orders, UFODataType.EOrder);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return orderList;
    }

    /**
     * A created time of 0 gives an empty string instead of a formatted date.
     */
    @Override
    public String getDate() {
        return getCreatedTime() != 0 ?
                AppUtils.formatDateTimeMillis(getCreatedTime()) :
                "";
    }

    /**
     * Parses every order just to read the first one. If that first item is not a UFOOrder, the
     * base name is used instead.
     */
    @Override
    public String getName() {
        // try the first order's merchant name.
        if (orders != null && orders.length() > 0) {
            ArrayList orderList = getOrders();
            if (orderList != null && orderList.size() > 0) {
                Object o = orderList.get(0);
                if (o instanceof UFOOrder)
                    return ((UFOOrder) o).getMerchantName();
            }
        }

        // otherwise, fallback to super class.
        return super.getName();
    }

    /**
     * Maps the currency code read from "currency" to its symbol; an empty code uses the base
     * class's symbol.
     */
    @Override
    public String symbol() {
        if (!TextUtils.isEmpty(currency)) {
            return AppUtils.getCurrencySymbol(currency);
        }

        return super.symbol();
    }

    @Override
    protected void init(JSONObject object) throws JSONException {
        super.init(object);

        if (object == null)
            return;

        if (hasValue(object, "user_id")) {
            userId = object.getString("user_id");
        }

        if (hasValue(object, "merchant_id")) {
            merchantId = object.getString("merchant_id");
        }

        if (hasValue(object, "amount")) {
            amount = object.getLong("amount");
        }

        if (hasValue(object, "orders")) {
            orders = object.getJSONArray("orders");
        }

        if (hasValue(object, "tip_amount")) {
            tipAmount = object.getLong("tip_amount");
        }

        if (hasValue(object, "refund_amount")) {
            refundAmount = object.getLong("refund_amount");
        }

        if (hasValue(object, "currency")) {
            currency = object.getString("currency");
        }
    }

    /**
     * Copies each differing field from another Transaction and returns true if any changed. Any
     * other kind of source returns false.
     */
    @Override
    public boolean update(Object source) {
        boolean updated = false;

        if (source instanceof Transaction) {
            Transaction t = (Transaction) source;

            if (!merchantId.equals(t.merchantId)) {
                merchantId = t.merchantId;
                updated = true;
            }
            if (!userId.equals(t.userId)) {
                userId = t.userId;
                updated = true;
            }
            if (refundAmount != t.refundAmount) {
                refundAmount = t.refundAmount;
                updated = true;
            }
            if (amount != t.amount) {
                amount = t.amount;
                updated = true;
            }
            if (tipAmount != t.tipAmount) {
                tipAmount = t.tipAmount;
                updated = true;
            }
            if (!isArrayEquals(orders, t.orders)) {
                orders = t.orders;
                updated = true;
            }
            if (!currency.equals(t.currency)) {
                currency = t.currency;
                updated = true;
            }
        }

        return updated;
    }

    @Override
    public String toString() {
        return "UFOTransaction{" +
                "mMerchantId='" + merchantId + '\'' +
                ", mUserId='" + userId + '\'' +
                ", mAmount=" + amount +
                ", mRefund_amount=" + refundAmount +
                ", mTip_amount=" + tipAmount +
                ", mOrders=" + orders +
                ", mCurrency='" + currency + '\'' +
                '}';
    }
}
