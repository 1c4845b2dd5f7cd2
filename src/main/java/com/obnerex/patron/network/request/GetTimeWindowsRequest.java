/*
 * Fetches all time windows of a merchant at restaurants/{merchantId}/timewindows/ and parses them
 * as a list. setPaging is never called, so no limit or offset parameters are added.
 */
package com.obnerex.patron.network.request;

import com.obnerex.patron.data.UFOData;
import com.obnerex.patron.data.UFODataType;

public class GetTimeWindowsRequest extends PagedRequest {
    private String merchantId;

    public GetTimeWindowsRequest(UFOData merchant) {
        super(UFORequestType.EGetTimeWindows);

        setData(merchant);
        if (null != merchant) {
            merchantId = merchant.getId();
        }
    }

    @Override
    protected String getPath() {
        return "restaurants/" + merchantId + "/timewindows/";
    }

    @Override
    protected Object parseBody(String body) {
        return parseDataList(UFODataType.ETimeWindow, body);
    }
}
