/*
 * Holds a time window record of type ETimeWindow whose value is a JSON array of arrays of
 * integers, read first by week index and then by position. The constructor sets defaults and calls
 * init, which reads the merchant id, value and hidden flag when present. initObject writes them
 * back, and update merges another window field by field. The size and data accessors return -1
 * when the value or the requested inner array is unavailable.
 */
package com.obnerex.patron.data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UFOTimeWindow extends UFOData {
    private final static String JSON_TYPE = "type";
    private final static String JSON_SCRIPT = "script";
    private final static String JSON_VALUE = "value";

    private String mMerchantId;
    /**
     * Outer array indexed by the week argument of size and data; each entry read by them must
     * itself be an array.
     */
    private JSONArray mValue;
    private int mHidden;

    public UFOTimeWindow(JSONObject jsonData) throws JSONException {
        super(UFODataType.ETimeWindow);
        mMerchantId = "";
        mValue = null;
        mHidden = 0;

        init(jsonData);
    }

    public int getHidden() {
        return mHidden;
    }

    public void setHidden(int hidden) {
        mHidden = hidden;
    }

    public boolean isHidden() {
        return mHidden == 1;
    }

    /**
     * -1 means there is no value at all, as distinct from 0 for an empty array.
     */
    public int size() {
        return (mValue != null) ? mValue.length() : -1;
    }

    /**
     * getJSONArray throws for a week outside the array or for a non-array entry; the exception is
     * caught and -1 is returned.
     */
    public int size(int week) {
        int size = -1;
        if (mValue != null) {
            try {
                JSONArray time = mValue.getJSONArray(week);
                if (time != null) {
                    size = time.length();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return size;
    }

    /**
     * -1 comes only from a missing value or a bad week. An index past the end of the inner array
     * goes through optInt and gives 0, so data(0, 5) on [[480, 1020]] returns 0.
     */
    public int data(int week, int index) {
        int value = -1;
        if (mValue != null) {
            try {
                JSONArray time = mValue.getJSONArray(week);
                if (time != null) {
                    value = time.optInt(index);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return value;
    }

    @Override
    public String getId() {
        return super.getId();
    }

    /**
     * Returns null for a null or empty value, or when the conversion throws; it never returns an
     * empty list.
     */
    public ArrayList<String> getValueList() {
        ArrayList<String> list = null;
        if (mValue != null && mValue.length() > 0) {
            try {
                list = jsonArrayToList(mValue);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    @Override
    protected void init(JSONObject jsonData) throws JSONException {
        super.init(jsonData);
        if (jsonData != null) {
            if (hasValue(jsonData, "merchant_id")) {
                mMerchantId = jsonData.optString("merchant_id");
            }
            if (hasValue(jsonData, JSON_VALUE)) {
                mValue = jsonData.optJSONArray(JSON_VALUE);
           }
            if (hasValue(jsonData, "hidden")) {
                mHidden = jsonData.optInt("hidden");
            }
        }
    }

    @Override
    protected void initObject(JSONObject jsonData) throws JSONException {
        super.initObject(jsonData);
        if (jsonData != null) {
            putJSONObject(jsonData, "merchant_id", mMerchantId, "");
            putJSONObject(jsonData, JSON_VALUE, mValue, "");
            putJSONObject(jsonData, "hidden", mHidden, 0);
        }
    }

    @Override
    public String toString() {
        return "UFOTimeWindow{" +
                "mMerchantId='" + mMerchantId + '\'' + "id=" + getId() +
                ", mValue=" + mValue +
                ", mHidden=" + mHidden +
                '}';
    }

    @Override
    public boolean update(Object object) {
        boolean isUpdate = false;

        if (object instanceof UFOTimeWindow) {
            UFOTimeWindow timeWindow = (UFOTimeWindow)object;
            if (super.update(timeWindow)) isUpdate = true;
            if (!mMerchantId.equals(timeWindow.mMerchantId)) {
                mMerchantId = timeWindow.mMerchantId;
                isUpdate = true;
            }

            if (!isArrayEquals(mValue, timeWindow.mValue)) {
                mValue = timeWindow.mValue;
                isUpdate = true;
            }

            if (mHidden != timeWindow.mHidden) {
                mHidden = timeWindow.mHidden;
                isUpdate = true;
            }
        }
        return isUpdate;
    }
}
