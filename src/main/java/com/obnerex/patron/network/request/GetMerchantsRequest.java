/*
 * Fetches a page of restaurants, optionally near the device's last known location, and parses the
 * reply as a list of merchants.
 */
package com.obnerex.patron.network.request;

import android.location.Location;

import com.obnerex.patron.data.UFODataType;
import com.obnerex.patron.location.LocationHelpers;

import java.util.Locale;

class GetMerchantsRequest extends PagedRequest {

    GetMerchantsRequest(int limit, int offset) {
        super(UFORequestType.EGetMerchants);
        setPaging(limit, offset);
    }

    @Override
    protected String getPath() {
        return "restaurants/";
    }

    @Override
    protected String getQueryParams() {
        String params = "";
        // With no last location the query part is empty, and the list is requested without
        // coordinates.
        Location location = LocationHelpers.getInstance().getLastLocation();
        if (null != location) {
            // String.valueOf renders doubles with a dot in every locale, and %s inserts that text
            // unchanged, so the default locale cannot turn 12.5 into 12,5.
            params = String.format(Locale.getDefault(), "&lat=%s&lng=%s",
                String.valueOf(location.getLatitude()),
                String.valueOf(location.getLongitude()));
        }
        return params;
    }

    @Override
    public Object parseBody(String body) {
        return parseDataList(UFODataType.EMerchant, body);
    }
}
