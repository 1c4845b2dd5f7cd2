/*
 * Holds a merchant's id, category and status. init() reads them from JSON, initObject() writes
 * them back, and update() merges them from another instance. The base class is given
 * UFODataType.ETable as the type. All fields default to empty strings, so update() can compare
 * them with equals() without null checks.
 */
package com.obnerex.patron.data;

import org.json.JSONException;
import org.json.JSONObject;

class MerchantInfo extends UFOData {
    private String merchantId = "";
    private String category = "";
    private String status = "";

    private MerchantInfo() {
        super(UFODataType.ETable);
    }

    /**
     * Instances are built from JSON through init(), because the no-argument constructor is
     * private.
     */
    MerchantInfo(JSONObject object) throws JSONException {
        this();

        init(object);
    }

    @Override
    protected void init(JSONObject object) throws JSONException {
        super.init(object);

        // Returns after the base class has had its turn, leaving these three fields at their empty
        // defaults.
        if (object == null)
            return;

        if (hasValue(object, "merchant_id")) {
            merchantId = object.getString("merchant_id");
        }
        if (hasValue(object, "category")) {
            category = object.getString("category");
        }
        if (hasValue(object, "status")) {
            status = object.getString("status");
        }
    }

    @Override
    protected void initObject(JSONObject object) throws JSONException {
        super.initObject(object);

        if (object == null)
            return;

        putJSONObject(object, "merchant_id", merchantId, "");
        putJSONObject(object, "category", category, "");
        putJSONObject(object, "status", status, "");
    }

    /**
     * Returns true if the base class or any of the three fields changed. A source that is not a
     * MerchantInfo returns false without touching anything.
     */
    @Override
    public boolean update(Object source) {
        boolean updated = false;
        if (source == null || !(source instanceof MerchantInfo))
            return updated;

        updated = super.update(source);

        MerchantInfo merchantInfo = (MerchantInfo) source;
        if (!merchantId.equals(merchantInfo.merchantId)) {
            merchantId = merchantInfo.merchantId;
            updated = true;
        }
        if (!category.equals(merchantInfo.category)) {
            category = merchantInfo.category;
            updated = true;
        }
        if (!status.equals(merchantInfo.status)) {
            status = merchantInfo.status;
            updated = true;
        }

        return updated;
    }

    @Override
    public String toString() {
        return "(" + super.toString()
                + ", MerchantId: " + merchantId
                + ", Category: " + category
                + ", Status: " + status
                + ")";
    }
}
