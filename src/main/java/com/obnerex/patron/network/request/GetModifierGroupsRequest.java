/*
 * Fetches a page of a merchant's modifier groups and parses the reply as a list.
 */
package com.obnerex.patron.network.request;

import android.text.TextUtils;

import com.obnerex.patron.data.Merchant;
import com.obnerex.patron.data.UFODataType;

class GetModifierGroupsRequest extends PagedRequest {
    private String merchantId = "";

    GetModifierGroupsRequest(Merchant merchant, int limit, int offset) {
        super(UFORequestType.EGetModifierGroups);

        // A null merchant keeps merchantId empty, so getPath returns an empty string.
        if (null != merchant) {
            setData(merchant);
            merchantId = merchant.getId();
        }

        // Limit and offset become query parameters only when limit is non-zero and offset is not
        // -1; see PagedRequest.getCommonParams.
        setPaging(limit, offset);
    }

    @Override
    protected String getPath() {
        String path = "";
        if (!TextUtils.isEmpty(merchantId)) {
            path = "restaurants/" + merchantId + "/modifier_groups/";
        }
        return path;
    }

    @Override
    public Object parseBody(String body) {
        return parseDataList(UFODataType.EModifierGroup, body);
    }
}
