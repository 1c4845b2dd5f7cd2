/*
 * Fetches one order of a merchant and parses it as a single order.
 */
package com.obnerex.patron.network.request;

import android.text.TextUtils;

import com.obnerex.patron.data.UFOData;
import com.obnerex.patron.data.UFODataType;

class GetOrderRequest extends PagedRequest {
    private String merchantId = "";
    private String orderId = "";

    /**
     * data is the merchant: its id fills the restaurants/{merchantId} segment, and it is also
     * stored as the request data.
     */
    GetOrderRequest(UFOData data, String orderId) {
        super(UFORequestType.EGetOrder);

        if (null != data) {
            setData(data);
            merchantId = data.getId();
        }

        this.orderId = orderId;
    }

    /**
     * The type code is computed from the order id through hashOf.
     */
    @Override
    public int getTypeCode() {
        return hashOf(orderId);
    }

    @Override
    protected String getPath() {
        String path = "";
        if (!TextUtils.isEmpty(merchantId) && !TextUtils.isEmpty(orderId)) {
            path = "restaurants/" + merchantId + "/orders/" + orderId + "/";
        }
        return path;
    }

    @Override
    public Object parseBody(String body) {
        return parseData(UFODataType.EOrder, body);
    }
}
