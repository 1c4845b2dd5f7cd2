/*
 * Fetches one modifier group of a merchant at restaurants/{merchantId}/modifier_groups/{groupId}/
 * and parses it as a single modifier group.
 */
package com.obnerex.patron.network.request;

import android.text.TextUtils;

import com.obnerex.patron.data.Merchant;
import com.obnerex.patron.data.UFODataType;

class GetModifierGroupRequest extends PagedRequest {
    private String merchantId = "";
    private String modifierGroupId = "";

    /**
     * setPaging is never called, so PagedRequest keeps limit 0 and offset -1 and adds only the
     * base common parameters.
     */
    GetModifierGroupRequest(Merchant merchant, String modifierGroupId) {
        super(UFORequestType.EGetModifierGroup);

        if (null != merchant) {
            setData(merchant);
            merchantId = merchant.getId();
        }

        this.modifierGroupId = modifierGroupId;
    }

    @Override
    protected String getPath() {
        String path = "";
        // If either id is empty, the path is empty.
        if (!TextUtils.isEmpty(merchantId) && !TextUtils.isEmpty(modifierGroupId)) {
            path = "restaurants/" + merchantId + "/modifier_groups/" + modifierGroupId + "/";
        }
        return path;
    }

    @Override
    public Object parseBody(String body) {
        return parseData(UFODataType.EModifierGroup, body);
    }
}
