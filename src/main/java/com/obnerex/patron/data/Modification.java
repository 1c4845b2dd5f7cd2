/*
 * A priced modifier line read from JSON that ties an amount to a line item, a modifier and a
 * merchant by id. getPrice reports that amount. initObject writes the four fields back after the
 * base fields, and update merges another Modification field by field, reporting whether anything
 * changed.
 */
package com.obnerex.patron.data;

import org.json.JSONException;
import org.json.JSONObject;

public class Modification extends UFOData {

    //================================================================================
    // Constructors
    //================================================================================

    private long amount = 0;
    /**
     * The ids default to empty strings, not null, so update can call equals on them.
     */
    private String lineItemId = "";
    private String modifierId = "";
    private String merchantId = "";

    private Modification() {
        super(UFODataType.EModification);
    }

    @Override
    public long getPrice() {
        return getAmount();
    }

    private long getAmount() {
        return amount;
    }

    /**
     * Built only from JSON; the private constructor it chains to sets the EModification type.
     */
    Modification(JSONObject object) throws JSONException {
        this();
        init(object);
    }

    //================================================================================
    // Initialization
    //================================================================================

    @Override
    protected void init(JSONObject object) throws JSONException {
        super.init(object);
        if (object != null) {
            if (hasValue(object, "amount")) {
                amount = object.getLong("amount");
            }
            if (hasValue(object, "lineitem_id")) {
                lineItemId = object.getString("lineitem_id");
            }
            if (hasValue(object, "modifier_id")) {
                modifierId = object.getString("modifier_id");
            }
            if (hasValue(object, "merchant_id")) {
                merchantId = object.getString("merchant_id");
            }
        }
    }

    @Override
    protected void initObject(JSONObject object) throws JSONException {
        super.initObject(object);
        if (object != null) {
            // Each value is passed with the same default the field starts with.
            putJSONObject(object, "amount", amount, 0L);
            putJSONObject(object, "lineitem_id", lineItemId, "");
            putJSONObject(object, "modifier_id", modifierId, "");
            putJSONObject(object, "merchant_id", merchantId, "");
        }
    }

    //================================================================================
    // Updated
    //================================================================================

    @Override
    public boolean update(Object data) {
        boolean result = false;
        if (data != null && data instanceof Modification) {
            // The base merge sets the starting result, and any field difference below forces it to
            // true.
            result = super.update(data);
            Modification modification = (Modification) data;
            if (!this.merchantId.equals(modification.merchantId)) {
                this.merchantId = modification.merchantId;
                result = true;
            }
            if (!this.lineItemId.equals(modification.lineItemId)) {
                this.lineItemId = modification.lineItemId;
                result = true;
            }

            if (!this.modifierId.equals(modification.modifierId)) {
                this.modifierId = modification.modifierId;
                result = true;
            }

            if (this.amount != modification.amount) {
                this.amount = modification.amount;
                result = true;
            }
        }
        return result;
    }

    //================================================================================
    // Utils
    //================================================================================

    @Override
    public String toString() {
        // Base fields print ahead of the four own fields.
        return "(" +
                super.toString() +
                ", Amount: " + amount +
                ", LineItemId: " + lineItemId +
                ", ModifierId: " + modifierId +
                ", MerchantId: " + merchantId +
                ")";
    }

}
