/*
 * Builds a query against one order of one restaurant; the reply body is discarded, so listeners
 * see only the status code.
 */
package com.obnerex.patron.network.request;

import android.text.TextUtils;

public class OrderQueryRequest extends PagedRequest {

    private String restaurantId;
    private String orderId;

    private UFOQueryType queryType = UFOQueryType.ENone;

    public OrderQueryRequest(String merchantId, String itemId, UFOQueryType queryType) {
        super(UFORequestType.EQuery);
        this.restaurantId = merchantId;
        this.orderId = itemId;
        this.queryType = queryType;
    }

    @Override
    protected String getPath() {
        String path = "";

        // Only EOrder forms a path, and only when both ids are non-empty; any other query type or
        // a missing id leaves "", so no URL is built.
        if (!TextUtils.isEmpty(restaurantId) && !TextUtils.isEmpty(orderId)) {
            switch (queryType) {
                case EOrder:
                    path = "restaurants/" + restaurantId + "/orders/" + orderId + "/query/";
                    break;
            }
        }

        return path;
    }

    @Override
    protected Object parseBody(String body) {
        return null;
    }
}
