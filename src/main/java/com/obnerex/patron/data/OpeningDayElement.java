/*
 * Holds one opening interval of a day as integer start and end values read from JSON, and writes
 * them back under the same keys. Its id is derived from the pair instead of being read, and
 * equality compares the pair.
 */
package com.obnerex.patron.data;

import org.json.JSONException;
import org.json.JSONObject;

public class OpeningDayElement extends UFOData {

    private int start = 0;
    private int end = 0;

    private OpeningDayElement() {
        super(UFODataType.EOpeningDayElement);
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    @Override
    public String getId() {
        // Example: start 480 and end 1020 give the id "480-1020", so two elements with the same
        // bounds share an id.
        return start + "-" + end;
    }

    OpeningDayElement(JSONObject jObject) throws JSONException {
        this();
        init(jObject);
    }

    /**
     * Class Initialization.
     *
     * @param jsonObject JSON contents.
     * @throws JSONException Wrong structure of contents.
     */
    @Override
    protected void init(JSONObject jsonObject) throws JSONException {
        // Does not call the base init, so only "start" and "end" are read; a missing key leaves 0.
        if (jsonObject != null) {
            if (hasValue(jsonObject, "start")) {
                this.start = jsonObject.getInt("start");
            }
            if (hasValue(jsonObject, "end")) {
                this.end = jsonObject.getInt("end");
            }
        }
    }

    @Override
    protected void initObject(JSONObject jsObject) throws JSONException {
        if (jsObject != null) {
            putJSONObject(jsObject, "start", this.start, 0);
            putJSONObject(jsObject, "end", this.end, 0);
        }
    }


    @Override
    public String toString() {
        return "(Start: " + start
                 + ", End: " + end
                + ")";
    }

    @Override
    public boolean equals(Object o) {
        // Compares bounds, not ids.
        if (this == o) return true;
        if ((o instanceof OpeningDayElement) && (this.start == ((OpeningDayElement) o).start) && (this.end == ((OpeningDayElement) o).end)){
            return true;
        }
        return false;
    }
}
