/*
 * Fetches a single item of an order at restaurants/{merchantId}/orders/{orderId}/items/{itemId}/.
 * The merchant id arrives as a string, while the order id is read from the order object, which
 * also becomes the request data.
 */
package com.obnerex.patron.network.request;

import android.text.TextUtils;

import com.obnerex.patron.data.UFOData;
import com.obnerex.patron.data.UFODataType;

class GetOrderItemRequest extends PagedRequest {
    private String merchantId = "";
    private String orderId = "";
    private String itemId = "";

    GetOrderItemRequest(String merchantId, UFOData order, String itemId) {
        super(UFORequestType.EGetOrderItem);

        this.merchantId = merchantId;

        if (null != order) {
            setData(order);
            orderId = order.getId();
        }

        this.itemId = itemId;
    }

    /**
     * The type code is computed from the item id through hashOf.
     */
    @Override
    public int getTypeCode() {
        return hashOf(itemId);
    }

    @Override
    protected String getPath() {
        String path = "";
        // All three ids must be non-empty; otherwise the path is empty.
        if (!TextUtils.isEmpty(merchantId) && !TextUtils.isEmpty(orderId) && !TextUtils.isEmpty(itemId)) {
            path = "restaurants/" + merchantId + "/orders/" + orderId + "/items/" + itemId + "/";
        }
        return path;
    }

    @Override
    public Object parseBody(String body) {
        return parseData(UFODataType.EOrderItem, body);
    }
}
