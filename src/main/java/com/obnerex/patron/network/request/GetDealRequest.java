/*
 * Fetches one deal by restaurant id and deal id, both passed as strings, and parses it as a deal;
 * no data object is attached.
 */
package com.obnerex.patron.network.request;

import android.text.TextUtils;

import com.obnerex.patron.data.UFODataType;

public class GetDealRequest extends PagedRequest {
    private String dealId = "";
    private String restaurantId;

    public GetDealRequest(String restaurantId, String dealId) {
        super(UFORequestType.EGetDeal);
        this.dealId = dealId;
        this.restaurantId = restaurantId;
    }

    @Override
    protected String getPath() {
        // An empty id of either kind gives ""; restaurant "7" and deal "3" give
        // "restaurants/7/deals/3".
        return TextUtils.isEmpty(restaurantId) || TextUtils.isEmpty(dealId) ? "" : "restaurants/" + restaurantId + "/deals/" + dealId;
    }

    @Override
    protected Object parseBody(String body) {
        return parseData(UFODataType.EDeal, body);
    }
}
