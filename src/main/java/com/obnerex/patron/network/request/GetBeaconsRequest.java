/*
 * Fetches the list of beacons registered for a restaurant and parses the reply as a list of beacon
 * objects.
 */
package com.obnerex.patron.network.request;

import android.text.TextUtils;

import com.obnerex.patron.data.UFOData;
import com.obnerex.patron.data.UFODataType;

public class GetBeaconsRequest extends PagedRequest {
    private String restaurantId = "";

    public GetBeaconsRequest(UFOData restaurant) {
        super(UFORequestType.EGetBeacons);

        if (restaurant != null) {
            this.restaurantId = restaurant.getId();
            setData(restaurant);
        }
    }

    @Override
    protected String getPath() {
        // Restaurant "7" gives "restaurants/7/beacons/"; a null restaurant or a null or empty id
        // gives "".
        return TextUtils.isEmpty(this.restaurantId) ? "" : "restaurants/" + this.restaurantId + "/beacons/";
    }

    @Override
    protected Object parseBody(String body) {
        return parseDataList(UFODataType.EBeacon, body);
    }
}
