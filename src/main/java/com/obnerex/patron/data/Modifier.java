/*
 * Represents one orderable modifier parsed from JSON: a price, a currency, the ids of its group
 * and merchant, an optional script, a hidden flag, stock and status. The constructor passes the
 * JSON through init, initObject writes the same keys back, and update merges a freshly parsed copy
 * field by field and reports whether anything changed. Availability and visibility combine the
 * stored flags with the result of running the script through ScriptHelper. A status of 0 hands the
 * decision to the owning ModifierGroup, found through the merchant held by DataHelpers. Time
 * windows are built lazily from the script and dropped whenever update replaces the script.
 */
package com.obnerex.patron.data;

import com.obnerex.patron.data.script.UFOScItem;
import com.obnerex.patron.data.script.UFOScModifier;
import com.obnerex.patron.helpers.DataHelpers;
import com.obnerex.patron.helpers.ScriptHelper;
import com.obnerex.patron.util.AppUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Modifier extends UFOData {

    /**
     * Raw price as read from JSON. postBody sends scriptPrice() instead, while initObject and
     * toFullJson write this stored value.
     */
    private long price = 0;
    private String merchantId = "";
    /**
     * Currency code read from "price_currency"; symbol() converts it to a display symbol through
     * AppUtils.
     */
    private String priceCurrency2 = "";
    private String modifierGroupId = "";
    /**
     * Script array from JSON. A null or empty array means no script runs, and the hidden flag
     * alone decides visibility.
     */
    private JSONArray script = null;
    /**
     * Only the value 1 counts as hidden; any other number reads as visible.
     */
    private int hiddenFlag = 0;
    /**
     * Only 0 blocks availability outright, so a negative stock still goes on to the status check.
     */
    private int stock = 0;
    /**
     * Selects the availability rule in isAvailable: 0 defers to the group, 1 to this modifier's
     * own script, 2 is never available, and any other value is available.
     */
    private int status = 0;

    /**
     * Cache for getTimeWindows; null means either not built yet or there is no script.
     */
    private ArrayList<UFOTimeWindow> timeWindows = null;


    /**
     * A JSONException from init propagates, so a present key with a value of the wrong type makes
     * construction fail.
     */
    public Modifier(JSONObject jsonObject) throws JSONException {
        super(UFODataType.EModifier);
        init(jsonObject);
    }

    @Override
    public long getPrice() {
        return price;
    }

    @Override
    public String symbol() {
        return AppUtils.getCurrencySymbol(getPriceCurrency());
    }

    public String getPriceCurrency() {
        return priceCurrency2;
    }

    public String getModifierGroupId() {
        return modifierGroupId;
    }

    @Override
    public boolean hidden() {
        return hiddenFlag == 1;
    }

    /**
     * Returns a script wrapper for this modifier. The script is run on the wrapper only when one
     * is present; otherwise the wrapper is returned as built.
     */
    @Override
    protected UFOScItem execute() {
        UFOScModifier modifier = new UFOScModifier(this);
        if ((getScript() != null) && (getScript().length() > 0)) {
            ScriptHelper.getInstance().updateItemPrice(modifier);
        }
        return modifier;
    }

    public int getHiddenFlag() {
        return hiddenFlag;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public JSONArray getScript() {
        return script;
    }

    /**
     * Decides availability from stock first, then status. Example: stock 5, status 1, an empty
     * script and hiddenFlag 1 give !hidden(), which is false. Stock -1 and status 3 give true.
     */
    public boolean isAvailable() {
        // A modifier with no stock is never available.
        if (stock == 0) {
            return false;
        }
        switch (status) {
            case 0:
                // Status 0: the merchant is looked up by id, then its group by modifierGroupId,
                // and the modifier is available only if that group is not script-hidden. A missing
                // merchant or group yields false.
                Merchant merchant = (Merchant) DataHelpers.getInstance().getMerchantById(merchantId);
                if (merchant != null) {
                    ModifierGroup modifierGroup = (ModifierGroup) merchant.getModifierGroup(modifierGroupId);
                    if (modifierGroup != null) {
                        return !modifierGroup.scriptHidden();
                    }
                }
                return false;

            case 1:
                return !scriptHidden();

            case 2:
                return false;


            default:
                return true;
        }
    }

    @Override
    public boolean scriptHidden() {
        if ((script != null) && (script.length() > 0)) {
            UFOScModifier modifier = new UFOScModifier(this);

            ScriptHelper.getInstance().updateItemPrice(modifier);

            return modifier.isHidden();
        } else {
            return hidden();
        }
    }

    /**
     * Builds the windows once from the script and merchant id and reuses them until update swaps
     * the script. With no script, the cache is cleared and null is returned.
     */
    public ArrayList<UFOTimeWindow> getTimeWindows() {
        if (script != null) {
            if (timeWindows == null) {
                timeWindows = initTimeWindows(script, merchantId);
            }
        } else {
            this.timeWindows = null;
        }
        return this.timeWindows;
    }


    /**
     * Class Initialization.
     *
     * @param jsonObject JSON contents.
     * @throws JSONException Wrong structure of contents.
     */
    @Override
    protected void init(JSONObject jsonObject) throws JSONException {
        // Base fields are read first. Each key is read only when hasValue accepts it, so absent
        // keys keep their field defaults. getJSONArray throws when "script" is present but is not
        // an array.
        super.init(jsonObject);
        if (jsonObject != null) {
            if (hasValue(jsonObject, "price")) {
                this.price = jsonObject.getLong("price");
            }
            if (hasValue(jsonObject, "price_currency")) {
                this.priceCurrency2 = jsonObject.getString("price_currency");
            }
            if (hasValue(jsonObject, "modifier_group_id")) {
                this.modifierGroupId = jsonObject.getString("modifier_group_id");
            }
            if (hasValue(jsonObject, "merchant_id")) {
                this.merchantId = jsonObject.getString("merchant_id");
            }
            if (hasValue(jsonObject, "script")) {
                this.script = jsonObject.getJSONArray("script");
            }
            if (hasValue(jsonObject, "hidden")) {
                this.hiddenFlag = jsonObject.getInt("hidden");
            }
            if (hasValue(jsonObject, "stock")) {
                this.stock = jsonObject.getInt("stock");
            }
            if (hasValue(jsonObject, "status")) {
                this.status = jsonObject.getInt("status");
            }
        }
    }

    /**
     * Initialization/saving values to JSONObject.
     *
     * @param jsObject Target JSON object.
     * @throws JSONException Wrong structure of contents.
     */
    @Override
    protected void initObject(JSONObject jsObject) throws JSONException {
        // Writes back the keys that init reads, after the base fields, passing a default value
        // alongside each one.
        super.initObject(jsObject);
        if (jsObject != null) {
            putJSONObject(jsObject, "price", this.price, 0L);
            putJSONObject(jsObject, "price_currency", this.priceCurrency2, "");
            putJSONObject(jsObject, "modifier_group_id", this.modifierGroupId, "");
            putJSONObject(jsObject, "hidden", this.hiddenFlag, 0);
            putJSONObject(jsObject, "merchant_id", this.merchantId, "");
            putJSONObject(jsObject, "script", this.script, null);
            putJSONObject(jsObject, "stock", this.stock, -2);
            putJSONObject(jsObject, "status", this.status, -1);
        }
    }

    /**
     * Wraps the post body under the "modifier" key.
     *
     * @return JSON Object as String.
     */
    @Override
    public String postContent() {
        // Produces {"modifier": {"price": ..., "id": ...}} as content. A JSONException is printed,
        // and whatever was built up to that point is returned.
        JSONObject contentObj = new JSONObject();
        try {
            JSONObject modifierObj = postBody();
            if (modifierObj != null) {
                contentObj.put("modifier", modifierObj);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return toContent(contentObj);
    }

    /**
     * Provides the script price and id of this modifier.
     *
     * @return JSON Object with price and id.
     */
    @Override
    public JSONObject postBody() {
        // The price is taken from scriptPrice() rather than the stored price field. Errors are
        // printed and the partly filled object is returned.
        JSONObject modifierObj = new JSONObject();
        try {
            putJSONObject(modifierObj, "price", scriptPrice(), 0L);
            putJSONObject(modifierObj, "id", getId(), "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return modifierObj;
    }


    /**
     * Package-private full dump. Unlike postBody, it includes the raw price and the name. Errors
     * are printed and the partly filled object is returned.
     */
    JSONObject toFullJson() {
        JSONObject modifierObj = new JSONObject();

        try {
            putJSONObject(modifierObj, "price", price, 0L);
            putJSONObject(modifierObj, "modifier_group_id", getModifierGroupId(), "");
            putJSONObject(modifierObj, "id", getId(), "");
            putJSONObject(modifierObj, "name", getName(), "");
            putJSONObject(modifierObj, "hidden", this.hiddenFlag, 0);
            putJSONObject(modifierObj, "merchant_id", this.merchantId, "");
            putJSONObject(modifierObj, "script", this.script, null);
            putJSONObject(modifierObj, "stock", this.stock, -2);
            putJSONObject(modifierObj, "status", this.status, -1);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return modifierObj;
    }


    @Override
    public boolean equals(Object o) {
        // Equality is by id only, so two copies with the same id but different prices are equal.
        if (this == o) return true;
        if ((o instanceof Modifier) && (getId().equals(((Modifier) o).getId()))) {
            return true;
        }
        return false;
    }


    @Override
    public boolean update(Object dataObj) {
        // Returns true if the base fields or any field here changed. A null or non-Modifier
        // argument changes nothing and returns false.
        boolean result = false;
        if ((dataObj != null) && (dataObj instanceof Modifier)) {
            if (super.update(dataObj)) {
                result = true;
            }

            Modifier modifier = (Modifier) dataObj;
            if (this.price != modifier.price) {
                this.price = modifier.price;
                result = true;
            }
            if (!this.priceCurrency2.equals(modifier.priceCurrency2)) {
                this.priceCurrency2 = modifier.priceCurrency2;
                result = true;
            }
            if (!this.modifierGroupId.equals(modifier.modifierGroupId)) {
                this.modifierGroupId = modifier.modifierGroupId;
                result = true;
            }
            if (!this.merchantId.equals(modifier.merchantId)) {
                this.merchantId = modifier.merchantId;
                result = true;
            }
            if (this.hiddenFlag != modifier.hiddenFlag) {
                this.hiddenFlag = modifier.hiddenFlag;
                result = true;
            }

            // A new script invalidates the cached time windows, so the next getTimeWindows call
            // rebuilds them.
            if (!isArrayEquals(this.script, modifier.script)) {
                this.script = modifier.script;
                this.timeWindows = null;
                result = true;
            }

            if (this.stock != modifier.stock) {
                this.stock = modifier.stock;
                result = true;
            }
            if (this.status != modifier.status) {
                this.status = modifier.status;
                result = true;
            }
        }
        return result;
    }


    @Override
    public String toString() {
        return "(" + super.toString()
                + ", Price: " + price
                + ", PriceCurrency: " + priceCurrency2
                + ", ModifierGroup: " + modifierGroupId
                + ", Hidden: " + hiddenFlag
                + ", Stock: " + stock
                + ", Status: " + status
                + ", mScript: " + script
                + ")";
    }
}
