/*
 * Fetches a page of a merchant's modifiers, building restaurants/{merchantId}/modifiers/ and
 * parsing a list of modifiers.
 */
package com.obnerex.patron.network.request;

import android.text.TextUtils;

import com.obnerex.patron.data.Merchant;
import com.obnerex.patron.data.UFODataType;

class GetModifiersRequest extends PagedRequest {
    private String merchantId = "";

    GetModifiersRequest(Merchant merchant, int limit, int offset) {
        super(UFORequestType.EGetModifiers);
        if (null != merchant) {
            setData(merchant);
            merchantId = merchant.getId();
        }

        // Paging is stored even when merchant is null; with an empty merchantId the path is empty
        // regardless.
        setPaging(limit, offset);
    }

    @Override
    protected String getPath() {
        String path = "";
        if (!TextUtils.isEmpty(merchantId)) {
            path = "restaurants/" + merchantId + "/modifiers/";
        }
        return path;
    }

    @Override
    public Object parseBody(String body) {
        return parseDataList(UFODataType.EModifier, body);
    }
}
