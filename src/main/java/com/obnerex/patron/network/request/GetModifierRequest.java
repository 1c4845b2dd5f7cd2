/*
 * Fetches one modifier of a merchant and parses it as a single modifier.
 */
package com.obnerex.patron.network.request;

import android.text.TextUtils;

import com.obnerex.patron.data.Merchant;
import com.obnerex.patron.data.UFODataType;

class GetModifierRequest extends PagedRequest {
    /**
     * Unlike the neighbouring requests, these fields start null; TextUtils.isEmpty treats null
     * like an empty string, so getPath behaves the same.
     */
    private String merchantId;
    private String modifierId;

    GetModifierRequest(Merchant merchant, String modifierId) {
        super(UFORequestType.EGetModifier);

        if (null != merchant) {
            setData(merchant);
            merchantId = merchant.getId();
        }

        this.modifierId = modifierId;
    }

    @Override
    protected String getPath() {
        String path = "";

        // Path example: merchant m1 and modifier x9 give restaurants/m1/modifiers/x9/.
        if (!TextUtils.isEmpty(merchantId) && !TextUtils.isEmpty(modifierId)) {
            path = "restaurants/" + merchantId + "/modifiers/" + modifierId + "/";
        }
        return path;
    }

    @Override
    public Object parseBody(String body) {
        return parseData(UFODataType.EModifier, body);
    }
}
