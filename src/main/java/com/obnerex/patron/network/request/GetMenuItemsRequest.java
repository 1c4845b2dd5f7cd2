/*
 * Fetches a page of a merchant's menu items as a list of menu entries, using the caller's limit
 * and offset.
 */
package com.obnerex.patron.network.request;

import android.text.TextUtils;

import com.obnerex.patron.data.Merchant;
import com.obnerex.patron.data.UFODataType;

class GetMenuItemsRequest extends PagedRequest {
    private String restaurantId = "";

    GetMenuItemsRequest(Merchant merchant, int limit, int offset) {
        super(UFORequestType.EGetMenuItems);
        if (merchant != null) {
            setData(merchant);
            restaurantId = merchant.getId();
        }

        setPaging(limit, offset);
    }

    @Override
    protected String getPath() {
        // Merchant "7" gives "restaurants/7/items/"; a missing merchant or an empty id gives "".
        return TextUtils.isEmpty(restaurantId) ? "" : "restaurants/" + restaurantId + "/items/";
    }

    @Override
    public Object parseBody(String body) {
        return parseDataList(UFODataType.EMenu, body);
    }
}
