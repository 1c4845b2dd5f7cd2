/*
 * Discount menu entry parsed from JSON, carrying an item id, a quantity, an item price and a
 * modifier array on top of the base UFOData fields. update copies each differing field from
 * another DiscountMenu and reports whether anything changed.
 */
package com.obnerex.patron.data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiscountMenu extends UFOData {

    private String itemId;
    private int quantity;
    private long itemPrice;
    private boolean enabled = false;
    private JSONArray modifiers;

    public DiscountMenu(JSONObject object) throws JSONException {
        init(object);
    }

    public String getItemId() {
        return itemId;
    }

    public int getQuantity() {
        return quantity;
    }

    public JSONArray getModifiers() {
        return modifiers;
    }

    public long getItemPrice() {
        return itemPrice;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    protected void init(JSONObject object) throws JSONException {
        super.init(object);
        if (object != null) {
            // Each key is read only when hasValue reports it present. Missing keys leave the
            // defaults: 0 for the numbers and null for the id and modifiers.
            if (hasValue(object, "quantity")) {
                quantity = object.getInt("quantity");
            }
            if (hasValue(object, "modifiers")) {
                // optJSONArray yields null instead of throwing when the value is not an array.
                modifiers = object.optJSONArray("modifiers");
            }
            if (hasValue(object, "item_id")) {
                itemId = object.getString("item_id");
            }
            if (hasValue(object, "item_price")) {
                itemPrice = object.getLong("item_price");
            }
        }
    }

    @Override
    public boolean update(Object object) {
        boolean result = false;
        if (object != null && object instanceof DiscountMenu) {
            DiscountMenu discountMenu = (DiscountMenu) object;
            // The base fields are merged first. Every check below still runs, so one call copies
            // all the differences.
            if (super.update(discountMenu)) {
                result = true;
            }
            if (this.quantity != discountMenu.quantity) {
                this.quantity = discountMenu.quantity;
                result = true;
            }
            if (!isArrayEquals(this.modifiers, discountMenu.modifiers)) {
                // The incoming array is stored by reference, not copied.
                this.modifiers = discountMenu.modifiers;
                result = true;
            }
            // Null-aware: two nulls count as equal, while null against any id counts as a change.
            if (this.itemId == null ? discountMenu.itemId != null : !this.itemId.equals(discountMenu.itemId)) {
                this.itemId = discountMenu.itemId;
                result = true;
            }
            if (this.itemPrice != discountMenu.itemPrice) {
                this.itemPrice = discountMenu.itemPrice;
                result = true;
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return "UFODiscountMenu{" +
                ", mItemId = " + itemId +
                ", mQuantity = " + quantity +
                ", mItemPrice = " + itemPrice +
                ", mModifier = " + modifiers +
                '}';
    }
}
