/*
 * Holds one message's data: the merchant and order it concerns, its owner, and three enum codes
 * for data kind, operation and sort order. init() reads the keys "t", "ut" and "sort_type" and
 * turns their strings into enums through fromValue(). initObject() writes the same keys back
 * through getValue(), so the two stay symmetric. Each enum starts as ENone, and a message missing
 * that key keeps it.
 */
package com.obnerex.patron.data;

import org.json.JSONException;
import org.json.JSONObject;

public class WsData extends UFOData {
    private String merchantId = "";
    private String orderId = "";
    private UFOWsDataType type = UFOWsDataType.ENone;
    private UFOWsOptType updateType = UFOWsOptType.ENone;
    private UFOWsSortType sortType = UFOWsSortType.ENone;
    private String ownerId = "";

    public String getMerchantId() {
        return merchantId;
    }

    public String getOrderId() {
        return orderId;
    }

    public UFOWsDataType getType() {
        return type;
    }

    public UFOWsOptType getUpdateType() {
        return updateType;
    }

    public UFOWsSortType getSortType() {
        return sortType;
    }

    public String getOwnerId() {
        return ownerId;
    }

    private WsData() {
        super(UFODataType.EWsData);
    }

    /**
     * The only public constructor; the fields come from the JSON object through init().
     */
    public WsData(JSONObject object) throws JSONException {
        this();

        init(object);
    }

    @Override
    protected void init(JSONObject object) throws JSONException {
        super.init(object);

        if (object == null)
            return;

        if (hasValue(object, "merchant_id")) {
            merchantId = object.getString("merchant_id");
        }
        if (hasValue(object, "order_id")) {
            orderId = object.getString("order_id");
        }
        // The string is converted by fromValue(), which decides what an unknown value maps to.
        if (hasValue(object, "t")) {
            type = UFOWsDataType.fromValue(object.getString("t"));
        }
        if (hasValue(object, "ut")) {
            updateType = UFOWsOptType.fromValue(object.getString("ut"));
        }
        if (hasValue(object, "owner_id")) {
            ownerId = object.getString("owner_id");
        }
        if (hasValue(object, "sort_type")) {
            sortType = UFOWsSortType.fromValue(object.getString("sort_type"));
        }
    }

    @Override
    protected void initObject(JSONObject object) throws JSONException {
        super.initObject(object);

        if (object == null)
            return;

        putJSONObject(object, "merchant_id", merchantId, "");
        putJSONObject(object, "order_id", orderId, "");
        // Stores each enum as its getValue() string, the form that init() reads back.
        putJSONObject(object, "t", type.getValue(), "");
        putJSONObject(object, "ut", updateType.getValue(), "");
        putJSONObject(object, "owner_id", ownerId, "");
        putJSONObject(object, "sort_type", sortType.getValue(), "");
    }

    @Override
    public String toString() {
        return "(" + super.toString()
                + ", MerchantId: " + merchantId
                + ", Type: " + type
                + ", UpdateType: " + updateType
                + ")";
    }
}
