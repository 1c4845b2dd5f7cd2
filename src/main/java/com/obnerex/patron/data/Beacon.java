/*
 * Describes a beacon, built either locally from a uuid, index and major number, or from JSON that
 * supplies a description and minor. update() merges those JSON-side fields from another Beacon and
 * reports whether anything changed.
 */
package com.obnerex.patron.data;

import org.json.JSONException;
import org.json.JSONObject;

public class Beacon extends UFOData {
    private String description = "";
    private String minor = "";

    private String uuid = "";
    private int major = 0;
    private int index = 0;

    /**
     * Builds a beacon locally; description and minor stay as empty strings.
     */
    public Beacon(String id, int idx, int mj) {
        this();
        uuid = id;
        index = idx;
        major = mj;
    }

    public String getUuid() {
        return uuid;
    }

    public int getMajor() {
        return major;
    }

    public int getIndex() {
        return index;
    }

    private Beacon() {
        super(UFODataType.EBeacon);
    }

    Beacon(JSONObject object) throws JSONException {
        this();

        init(object);
    }

    @Override
    protected void init(JSONObject object) throws JSONException {
        super.init(object);

        if (object == null)
            return;

        if (hasValue(object, "description")) {
            description = object.getString("description");
        }
        if (hasValue(object, "minor")) {
            minor = object.getString("minor");
        }
    }

    /**
     * Returns false for anything that is not a Beacon. Beyond the base fields, only description
     * and minor are compared; uuid, major and index are left as they are.
     */
    @Override
    public boolean update(Object source) {
        boolean updated = false;
        if (source == null || !(source instanceof Beacon))
            return updated;

        Beacon beacon = (Beacon) source;
        updated = super.update(beacon);

        if (!description.equals(beacon.description)) {
            description = beacon.description;
            updated = true;
        }
        if (!minor.equals(beacon.minor)) {
            minor = beacon.minor;
            updated = true;
        }

        return updated;
    }

    @Override
    public String toString() {
        return "UFOBeacon{" +
                "Description='" + description + '\'' +
                ", Minor='" + minor + '\'' +
                '}';
    }
}
