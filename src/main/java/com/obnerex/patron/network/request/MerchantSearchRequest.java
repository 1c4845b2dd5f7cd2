/*
 * Builds a paged search of restaurants whose name or display name contains the keyword, near the
 * device's last known location, and parses the reply as a list of merchants. The keyword travels
 * only in getQueryParams, which BaseRequest appends on the main-API branch.
 */
package com.obnerex.patron.network.request;

import android.location.Location;
import android.net.Uri;

import com.obnerex.patron.data.UFODataType;
import com.obnerex.patron.location.LocationHelpers;

import java.util.Locale;

public class MerchantSearchRequest extends PagedRequest {

    private String keyword;

    MerchantSearchRequest(String keyword, int limit, int offset) {
        super(UFORequestType.ESearchMerchants);
        this.keyword = keyword;
        setPaging(limit, offset);
    }

    @Override
    protected String getPath() {
        return "restaurants/";
    }

    @Override
    protected String getQueryParams() {
        String query = "";
        Location location = LocationHelpers.getInstance().getLastLocation();
        // With no last known location neither coordinates nor the filter are added, so the keyword
        // is not sent; keyword pizza gives &filter=(name==*pizza*||display_name==*pizza*).
        if (location != null) {
            query = String.format(Locale.getDefault(), "&lat=%s&lng=%s", String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()));
            query += String.format(Locale.getDefault(), "&filter=(name==*%s*||display_name==*%s*)", Uri.encode(keyword), Uri.encode(keyword));
        }

        return query;
    }

    @Override
    protected Object parseBody(String body) {
        return parseDataList(UFODataType.EMerchant, body);
    }
}
