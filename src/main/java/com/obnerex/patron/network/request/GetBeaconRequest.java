/*
 * Fetches one beacon of a restaurant and parses it as a beacon object.
 */
package com.obnerex.patron.network.request;

import android.text.TextUtils;

import com.obnerex.patron.data.UFOData;
import com.obnerex.patron.data.UFODataType;

public class GetBeaconRequest extends PagedRequest {
    private String restaurantId = "";
    private String beaconId = "";

    /**
     * A null restaurant leaves restaurantId "" and attaches no data; beaconId is stored as given,
     * null included.
     */
    public GetBeaconRequest(UFOData restaurant, String beaconId) {
        super(UFORequestType.EGetBeacon);

        if (restaurant != null) {
            this.restaurantId = restaurant.getId();
            setData(restaurant);
        }

        this.beaconId = beaconId;
    }

    @Override
    protected String getPath() {

        String path = "";

        // Both ids must be non-null and non-empty; restaurant "7" and beacon "b1" give
        // "restaurants/7/beacons/b1", with no trailing slash.
        if (!TextUtils.isEmpty(this.restaurantId) && !TextUtils.isEmpty(this.beaconId))
            path = "restaurants/" + this.restaurantId + "/beacons/" + this.beaconId;

        return path;
    }

    @Override
    protected Object parseBody(String body) {
        return parseData(UFODataType.EBeacon, body);
    }
}
