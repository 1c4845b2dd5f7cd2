/*
 * Fetches one merchant by id and parses it as a merchant object; the id is passed in directly, and
 * no data is attached.
 */
package com.obnerex.patron.network.request;

import android.text.TextUtils;

import com.obnerex.patron.data.UFODataType;

class GetMerchantRequest extends PagedRequest {
    private String merchantId = "";

    GetMerchantRequest(String merchantId) {
        super(UFORequestType.EGetMerchant);
        this.merchantId = merchantId;
    }

    @Override
    public int getTypeCode() {
        // The type code comes from hashOf on the merchant id, so it depends on which merchant is
        // requested.
        return hashOf(merchantId);
    }

    @Override
    protected String getPath() {
        return TextUtils.isEmpty(merchantId) ? "" : "restaurants/" + merchantId + "/";
    }

    @Override
    public Object parseBody(String body) {
        return parseData(UFODataType.EMerchant, body);
    }
}
