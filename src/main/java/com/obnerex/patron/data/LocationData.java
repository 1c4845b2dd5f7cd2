/*
 * Latitude and longitude pair read from JSON and written back to JSON. Unlike the other records,
 * it overrides init and initObject without calling the base versions, so only lat and lng are read
 * or written. Its equals and update also compare only the two coordinates.
 */
package com.obnerex.patron.data;

import org.json.JSONException;
import org.json.JSONObject;

class LocationData extends UFOData {

    //================================================================================
    // Properties
    //================================================================================

    private double lat = 0d;
    /**
     * Both default to 0.0, and a missing key keeps that value.
     */
    private double lng = 0d;

    //================================================================================
    // Constructors
    //================================================================================

    private LocationData() {
        super(UFODataType.ELocation);
    }

    double getLat() {
        return lat;
    }

    double getLng() {
        return lng;
    }

    LocationData(JSONObject object) {
        this();
        init(object);
    }

    //================================================================================
    // Initialization
    //================================================================================

    @Override
    protected void init(JSONObject object) {
        if (object != null) {
            if (hasValue(object, "lat")) {
                // optDouble yields NaN for a non-numeric value. NaN never equals itself, so equals
                // then returns false and update always reports a change.
                lat = object.optDouble("lat");
            }
            if (hasValue(object, "lng")) {
                lng = object.optDouble("lng");
            }
        }
    }


    @Override
    protected void initObject(JSONObject object) throws JSONException {
        if (object != null) {
            // Each coordinate is passed with 0.0, the same default the field starts with.
            putJSONObject(object, "lat", lat, 0d);
            putJSONObject(object, "lng", lng, 0d);
        }
    }

    //================================================================================
    // Update
    //================================================================================

    @Override
    public boolean update(Object data) {
        boolean result = false;
        if (data instanceof LocationData) {
            LocationData locationData = (LocationData) data;
            // Base fields from the other instance are not copied.
            if (this.lng != locationData.lng) {
                this.lng = locationData.lng;
                result = true;
            }
            if (this.lat != locationData.lat) {
                this.lat = locationData.lat;
                result = true;
            }
        }
        return result;
    }

    //================================================================================
    // Utils
    //================================================================================

    @Override
    public String toString() {
        return "(Lat: " + lat + "Lng: " + lng + ")";
    }

    @Override
    public boolean equals(Object object) {
        if (object != null && object instanceof LocationData) {
            LocationData data = (LocationData) object;
            // Exact double comparison: 0.0 and -0.0 count as equal.
            return this.lat == data.lat && this.lng == data.lng;
        }
        return false;
    }
}
