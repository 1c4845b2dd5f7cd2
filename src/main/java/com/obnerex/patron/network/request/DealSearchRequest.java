/*
 * Builds a paged deal search around a location, with the whole query encoded in the path, and
 * parses the reply as a list of deals. Without a location the path is null and no URL is formed.
 */
package com.obnerex.patron.network.request;

import android.location.Location;
import android.net.Uri;
import android.text.TextUtils;

import com.obnerex.patron.data.Account;
import com.obnerex.patron.data.UFODataType;
import com.obnerex.patron.util.AppPreferences;

import java.util.Locale;

public class DealSearchRequest extends PagedRequest {

    private String latitude = "";
    private String longitude = "";
    /**
     * Sent as a whole number: admin accounts send 0, every other account or no account sends 10.
     */
    private int radius = 10;
    private String keywords = "";

    DealSearchRequest(Location location, int limit, int offset, String keywords) {
        super(UFORequestType.ESearchDeals);

        if (location != null) {
            this.latitude = String.valueOf(location.getLatitude());
            this.longitude = String.valueOf(location.getLongitude());
        }

        if (!TextUtils.isEmpty(keywords)) {
            this.keywords = keywords;
        }

        Account account = AppPreferences.getInstance().getAccount();
        if (account != null && account.isAdmin()) {
            this.radius = 0;
        } else {
            this.radius = 10;
        }

        // EHiccupRequest is the value createBuilder maps to the deals URL and the Authorization
        // header; that base adds no query of its own, which is why the path opens it with ?.
        setBaseRequestType(UFOBaseRequestType.EHiccupRequest);
        setPaging(limit, offset);
    }

    @Override
    protected String getPath() {
        String path = null;
        if (!TextUtils.isEmpty(latitude) && !TextUtils.isEmpty(longitude)) {
            // Location 37.5,-122.1 with keywords thai food gives
            // /deals/search?latitude=37.5&longitude=-122.1&radius=10&keywords=thai%20food; empty
            // keywords still add &keywords=.
            path = "/deals/search";
            path += String.format("?latitude=%s&longitude=%s", latitude, longitude);
            path += String.format(Locale.US, "&radius=%d", radius);
            path += String.format("&keywords=%s", Uri.encode(keywords));
        }

        return path;
    }

    @Override
    protected Object parseBody(String body) {
        return parseDataList(UFODataType.EDeal, body);
    }
}
