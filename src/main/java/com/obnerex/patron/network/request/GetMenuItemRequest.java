/*
 * Fetches one menu item of a merchant and parses it as a menu entry.
 */
package com.obnerex.patron.network.request;

import android.text.TextUtils;

import com.obnerex.patron.data.UFOData;
import com.obnerex.patron.data.UFODataType;

class GetMenuItemRequest extends PagedRequest {
    private String restaurantId = "";
    private String itemId = "";

    GetMenuItemRequest(UFOData merchant, String itemId) {
        super(UFORequestType.EGetMenuItem);

        if (merchant != null) {
            setData(merchant);
            this.restaurantId = merchant.getId();
        }

        this.itemId = itemId;
    }

    @Override
    public int getTypeCode() {
        // The type code comes from hashOf on the item id, so it depends on which item is
        // requested.
        return hashOf(itemId);
    }

    @Override
    protected String getPath() {
        // A null or empty id of either kind gives ""; merchant "7" and item "12" give
        // "restaurants/7/items/12/".
        return TextUtils.isEmpty(this.restaurantId) || TextUtils.isEmpty(this.itemId)
                ? ""
                : "restaurants/" + this.restaurantId + "/items/" + this.itemId + "/";
    }

    @Override
    public Object parseBody(String body) {
        return parseData(UFODataType.EMenu, body);
    }
}
