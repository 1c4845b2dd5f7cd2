/*
 * Fetches a single category of a merchant by id and parses it as one category object.
 */
package com.obnerex.patron.network.request;

import android.text.TextUtils;

import com.obnerex.patron.data.Merchant;
import com.obnerex.patron.data.UFODataType;

class GetCategoryRequest extends PagedRequest {
    private String restaurantId;
    private String categoryId;

    GetCategoryRequest(Merchant merchant, String categoryId) {
        super(UFORequestType.EGetCategory);
        if (merchant != null) {
            setData(merchant);
            restaurantId = merchant.getId();
        }

        this.categoryId = categoryId;
    }

    @Override
    protected String getPath() {
        // A null or empty id of either kind gives ""; merchant "7" and category "2" give
        // "restaurants/7/categories/2/".
        return TextUtils.isEmpty(restaurantId) || TextUtils.isEmpty(categoryId)
                ? ""
                : "restaurants/" + restaurantId + "/categories/" + categoryId + "/";
    }

    @Override
    public Object parseBody(String body) {
        return parseData(UFODataType.ECategory, body);
    }
}
