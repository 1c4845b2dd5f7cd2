/*
 * Fetches a page of a merchant's categories as a list, with caching and paging chosen by the
 * caller.
 */
package com.obnerex.patron.network.request;

import android.text.TextUtils;

import com.obnerex.patron.data.Merchant;
import com.obnerex.patron.data.UFODataType;

class GetCategoriesRequest extends PagedRequest {
    private String restaurantId = "";

    GetCategoriesRequest(Merchant merchant, int limit, int offset, boolean cacheEnabled) {
        super(UFORequestType.EGetCategories);
        if (merchant != null) {
            setData(merchant);
            restaurantId = merchant.getId();
        }

        // Cache and paging settings are applied even when the merchant is null and the path is
        // therefore "".
        setCacheable(cacheEnabled);
        setPaging(limit, offset);
    }

    @Override
    protected String getPath() {
        return TextUtils.isEmpty(restaurantId) ? "" : "restaurants/" + restaurantId + "/categories/";
    }

    @Override
    public Object parseBody(String body) {
        return parseDataList(UFODataType.ECategory, body);
    }
}
