/*
 * Holds a script record from JSON as four strings: the merchant it belongs to, a category, the
 * script text and a description. init reads these keys after the base fields and initObject writes
 * them back. update merges a newly parsed Script into this one and returns true when the base
 * fields or any of the four strings changed. Equality is by id.
 */
package com.obnerex.patron.data;

import org.json.JSONException;
import org.json.JSONObject;

public class Script extends UFOData {

    private String merchantId = "";
    private String category = "";
    /**
     * Script text kept as a plain string, unlike the JSONArray scripts carried by Modifier and
     * ModifierGroup.
     */
    private String script = "";
    private String description = "";


    public Script(JSONObject jsonObject) throws JSONException {
        super(UFODataType.EScript);
        init(jsonObject);
    }

    public String getDescription() {
        return description;
    }

    /**
     * Class Initialization.
     *
     * @param jsonObject JSON contents.
     * @throws JSONException Wrong structure of contents.
     */
    @Override
    protected void init(JSONObject jsonObject) throws JSONException {
        // Absent keys keep their empty-string defaults. A JSONException from getString passes out
        // through the constructor.
        super.init(jsonObject);
        if (jsonObject != null) {
            if (hasValue(jsonObject, "merchant_id")) {
                merchantId = jsonObject.getString("merchant_id");
            }
            if (hasValue(jsonObject, "category")) {
                category = jsonObject.getString("category");
            }
            if (hasValue(jsonObject, "script")) {
                script = jsonObject.getString("script");
            }
            if (hasValue(jsonObject, "description")) {
                description = jsonObject.getString("description");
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
        super.initObject(jsObject);
        if (jsObject != null) {
            putJSONObject(jsObject, "merchant_id", this.merchantId, "");
            putJSONObject(jsObject, "category", this.category, "");
            putJSONObject(jsObject, "script", this.script, "");
            putJSONObject(jsObject, "description", this.description, "");
        }
    }

    @Override
    public String toString() {
        return "(" + super.toString()
                + ", MerchantId: " + merchantId
                + ", Category: " + category
                + ", Script: " + script
                + ", Description: " + description
                + ")";
    }

    @Override
    public boolean equals(Object o) {
        // Equal by id only; text, category and description are ignored.
        if (this == o) return true;
        if ((o instanceof Script) && (getId().equals(((Script) o).getId()))) {
            return true;
        }
        return false;
    }

    /**
     * Updates content
     *
     * @param dataObj object used for comparison with current.
     * @return false if no changes.
     */
    @Override
    public boolean update(Object dataObj) {
        // Any argument that is not a Script, including null, leaves this object untouched and
        // returns false. Each string is compared with equals and replaced only when it differs.
        boolean result = false;
        if (dataObj instanceof Script) {
            Script script = (Script) dataObj;
            if (super.update(script)) {
                result = true;
            }
            if (!this.merchantId.equals(script.merchantId)) {
                this.merchantId = script.merchantId;
                result = true;
            }
            if (!this.category.equals(script.category)) {
                this.category = script.category;
                result = true;
            }
            if (!this.description.equals(script.description)) {
                this.description = script.description;
                result = true;
            }
            if (!this.script.equals(script.script)) {
                this.script = script.script;
                result = true;
            }
        }
        return result;
    }
}
