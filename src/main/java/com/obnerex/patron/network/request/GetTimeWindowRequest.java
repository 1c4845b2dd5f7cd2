/*
 * Fetches a single time window of a merchant and parses it as one time window.
 */
package com.obnerex.patron.network.request;

import com.obnerex.patron.data.UFOData;
import com.obnerex.patron.data.UFODataType;

public class GetTimeWindowRequest extends PagedRequest {
    private String merchantId;
    private String timeWindowId;

    public GetTimeWindowRequest(UFOData merchant, String id) {
        super(UFORequestType.EGetTimeWindow);
        setData(merchant);
        if (null != merchant) {
            merchantId = merchant.getId();
        }

        timeWindowId = id;
    }

    @Override
    protected String getPath() {
        // The path is built with no emptiness check, so each id is concatenated as it stands.
        return "restaurants/" + merchantId + "/timewindows/" + timeWindowId;
    }

    @Override
    protected Object parseBody(String body) {
        return parseData(UFODataType.ETimeWindow, body);
    }
}
