/*
 * Models a group of modifiers parsed from JSON: its merchant, min and max counts, arrays of member
 * ids, sort ids and default ids, a hidden flag and an optional script. The child Modifier objects
 * live in a DataList. addToDataList and setupDataList fill that list and then reorder it by
 * modifierSids, and update reorders it again when those ids change. The script is run through
 * ScriptHelper to decide visibility only while the hidden flag is 0. getDefaultModifiers and
 * hasNoAvailableModifiers both rely on each child's isAvailable. Time windows are cached from the
 * script and dropped when update replaces it.
 */
package com.obnerex.patron.data;

import com.obnerex.patron.data.script.UFOScModifierGroup;
import com.obnerex.patron.helpers.ScriptHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModifierGroup extends UFOData {


    private String merchantId = "";
    /**
     * Stored as read from "max" and "min"; nothing in this class checks them against the number of
     * children.
     */
    private int max = 0;
    private int min = 0;
    /**
     * Raw id array kept for callers and compared in update. The DataList is not built from it
     * here.
     */
    private JSONArray modifierIds = null;
    /**
     * Order key passed to dataList.reorderItems after each add, each setup and each change in
     * update.
     */
    private JSONArray modifierSids = null;

    /**
     * Ids that getDefaultModifiers resolves against dataList.
     */
    private JSONArray defaultModifierIds = null;
    private int hiddenFlag = 0;
    private JSONArray script = null;

    /**
     * Holds the child modifiers. It is created eagerly, and addToDataList may replace it with the
     * result of initDataList.
     */
    private DataList dataList = new DataList();

    private ArrayList<UFOTimeWindow> timeWindows = null;


    ModifierGroup(JSONObject jsonObject) throws JSONException {
        super(UFODataType.EModifierGroup);
        init(jsonObject);
    }

    public int getHiddenFlag() {
        return hiddenFlag;
    }

    @Override
    public boolean hidden() {
        return hiddenFlag == 1;
    }

    public int getMax() {
        return max;
    }

    public int getMin() {
        return min;
    }

    public JSONArray getModifierIds() {
        return modifierIds;
    }

    /**
     * Looks the id up among the children; returns null when the list is null.
     */
    public UFOData getModifier(String modifierId) {
        return dataList != null ? dataList.getItem(modifierId) : null;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public JSONArray getScript() {
        return script;
    }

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

    @Override
    public boolean scriptHidden() {
        if ((hiddenFlag == 0) && (script != null) && (script.length() > 0)) {
            UFOScModifierGroup modifierGroup = new UFOScModifierGroup(this);

            ScriptHelper.getInstance().updateItemPrice(modifierGroup);

            return modifierGroup.isHidden();
        } else {
            return hidden();
        }
    }

    public ArrayList<UFOData> getModifiers() {

        return dataList != null ? dataList.getItems() : null;
    }

    public DataList getDataList() {
        return dataList;
    }

    /**
     * Walks defaultModifierIds in stored order and keeps only ids found in dataList that are
     * Modifier instances and currently available. The result is not null. Example: defaults [a, b,
     * c], where b is missing and c has stock 0, yield [a]. A JSONException is printed and the list
     * built so far is returned.
     */
    public ArrayList<UFOData> getDefaultModifiers() {
        ArrayList<UFOData> modifiers = new ArrayList<>();

        if ((dataList != null) && (defaultModifierIds != null)) {
            try {
                ArrayList<String> defaultModifierIds = jsonArrayToList(this.defaultModifierIds);
                if ((defaultModifierIds != null) && (defaultModifierIds.size() > 0)) {
                    modifiers = new ArrayList<>();
                    for (String modifierId : defaultModifierIds) {
                        UFOData modifierData = dataList.getItem(modifierId);
                        if ((modifierData != null) && (modifierData instanceof Modifier)) {
                            Modifier modifier = (Modifier) modifierData;
                            if (modifier.isAvailable()) {
                                modifiers.add(modifier);
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return modifiers;
    }

    /**
     * Class Initialization.
     *
     * @param jsonObject JSON contents.
     * @throws JSONException Wrong structure of contents.
     */
    @Override
    protected void init(JSONObject jsonObject) throws JSONException {
        // optJSONArray yields null when a present key is not an array, so a malformed id list or
        // script leaves that field null instead of failing. getString and getInt still throw.
        super.init(jsonObject);

        if (jsonObject != null) {
            if (hasValue(jsonObject, "merchant_id")) {
                this.merchantId = jsonObject.getString("merchant_id");
            }
            if (hasValue(jsonObject, "max")) {
                this.max = jsonObject.getInt("max");
            }
            if (hasValue(jsonObject, "min")) {
                this.min = jsonObject.getInt("min");
            }
            if (hasValue(jsonObject, "modifier_ids")) {
                this.modifierIds = jsonObject.optJSONArray("modifier_ids");
            }
            if (hasValue(jsonObject, "modifier_sids")) {
                this.modifierSids = jsonObject.optJSONArray("modifier_sids");
            }
            if (hasValue(jsonObject, "default_modifier_ids")) {
                this.defaultModifierIds = jsonObject.optJSONArray("default_modifier_ids");
            }
            if (hasValue(jsonObject, "hidden")) {
                this.hiddenFlag = jsonObject.getInt("hidden");
            }
            if (hasValue(jsonObject, "script")) {
                this.script = jsonObject.optJSONArray("script");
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
        // Writes back the keys that init reads, after the base fields.
        super.initObject(jsObject);
        if (jsObject != null) {
            putJSONObject(jsObject, "merchant_id", this.merchantId, "");
            putJSONObject(jsObject, "max", this.max, 0);
            putJSONObject(jsObject, "min", this.min, 0);
            putJSONObject(jsObject, "modifier_ids", this.modifierIds, null);
            putJSONObject(jsObject, "modifier_sids", this.modifierSids, null);
            putJSONObject(jsObject, "default_modifier_ids", this.defaultModifierIds, null);
            putJSONObject(jsObject, "script", this.script, null);
            putJSONObject(jsObject, "hidden", this.hiddenFlag, -1);
        }
    }



    @Override
    public void addToDataList(UFODataType dataType, Object item, boolean isReloading, boolean isTrigger) {
        switch (dataType) {
            case EModifier:
                dataList = initDataList(dataList);
                addDataToDataList(dataList, item, isReloading, true, isTrigger);
                this.dataList.reorderItems(this.modifierSids);
                break;
        }
    }

    @Override
    public void setupDataList(UFODataType dataType) {
        switch (dataType) {
            case EModifier:
                setupDataList(dataList);
                this.dataList.reorderItems(modifierSids);
                break;
        }
    }


    @Override
    public int hashCode() {
        return getId().hashCode();
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if ((o instanceof ModifierGroup) && (getId().equals(((ModifierGroup) o).getId()))) {
            return true;
        }
        return false;
    }

    @Override
    public boolean update(Object dataObj) {
        boolean result = false;
        if ((dataObj != null) && (dataObj instanceof ModifierGroup)) {
            if (super.update(dataObj)) {
                result = true;
            }

            ModifierGroup modifierGroup = (ModifierGroup) dataObj;
            if (!this.merchantId.equals(modifierGroup.merchantId)) {
                this.merchantId = modifierGroup.merchantId;
                result = true;
            }
            if (this.max != modifierGroup.max) {
                this.max = modifierGroup.max;
                result = true;
            }
            if (this.min != modifierGroup.min) {
                this.min = modifierGroup.min;
                result = true;
            }
            if (!isArrayEquals(this.modifierIds, modifierGroup.modifierIds)) {
                this.modifierIds = modifierGroup.modifierIds;
                result = true;
            }
            if (!isArrayEquals(this.modifierSids, modifierGroup.modifierSids)) {
                this.modifierSids = modifierGroup.modifierSids;
                // Reorders immediately, so the children follow the new sort ids without waiting
                // for another setup.
                dataList.reorderItems(modifierSids);
                result = true;
            }
            if (!isArrayEquals(this.defaultModifierIds, modifierGroup.defaultModifierIds)) {
                this.defaultModifierIds = modifierGroup.defaultModifierIds;
                result = true;
            }
            if (this.hiddenFlag != modifierGroup.hiddenFlag) {
                this.hiddenFlag = modifierGroup.hiddenFlag;
                result = true;
            }

            if (!isArrayEquals(this.script, modifierGroup.script)) {
                this.script = modifierGroup.script;
                // A new script drops the cached time windows so they are rebuilt on the next
                // request.
                this.timeWindows = null;
                result = true;
            }
        }
        return result;
    }


    /**
     * Returns true when there are no children, or when none is a Modifier with isAvailable true;
     * it stops at the first available one. The loop runs over a copy of the children rather than
     * the list itself.
     */
    public boolean hasNoAvailableModifiers() {
        if ((getModifiers() != null)) {
            ArrayList<UFOData> modifiers = new ArrayList<>(getModifiers());
            for (UFOData modifierData : modifiers) {
                if ((modifierData instanceof Modifier) && ((Modifier) modifierData).isAvailable()) {
                    return false;
                }
            }
            return true;
        }
        return true;
    }

    @Override
    public String toString() {
        return "(" + super.toString()
                + ", MerchantId: " + merchantId
                + ", Hidden " + hiddenFlag
                + ", MaxAllowed: " + max
                + ", MinRequired: " + min
                + ", DefaultModifierIds: " + defaultModifierIds
                + ", ModifierSIds: " + modifierSids
                + ", ModifierIds: " + modifierIds
                + ", Script: " + (script == null ? "null" : script.toString())
                + ")";
    }
}
