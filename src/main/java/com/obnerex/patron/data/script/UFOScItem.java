/*
 * Base for script wrappers: subclass constructors call init and initTimeWindowList, and readers
 * then query price, hidden state, merchant, time windows and script values. The script is a JSON
 * array of objects; data scans it for the first object that has the requested api entry and reads
 * the first number in that entry's named array.
 */
package com.obnerex.patron.data.script;

import android.text.TextUtils;
import android.util.Log;

import com.obnerex.patron.data.UFOData;
import com.obnerex.patron.data.UFOTimeWindow;
import com.obnerex.patron.helpers.DataHelpers;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class UFOScItem {
    
    private String mMerchantId;
    /**
     * Stays 0 when a subclass uses the two-argument init.
     */
    private long mPrice = 0;
    private int mHidden = 0;
    private ArrayList<UFOTimeWindow> mTimeWindowList = new ArrayList<UFOTimeWindow>();

    protected void init(String merchantId, int hiddenFlag, long priceInCentsLong) {
        mMerchantId = merchantId;
        mHidden = hiddenFlag;
        mPrice = priceInCentsLong;
    }

    protected void init(String merchantId, int hiddenFlag) {
        mMerchantId = merchantId;
        mHidden = hiddenFlag;
    }

    void initTimeWindowList(ArrayList<UFOTimeWindow> timeWindow) {
        // Keeps the passed list reference; a null list makes the time-window getters report no
        // windows.
        mTimeWindowList = timeWindow;
    }

    public abstract JSONArray getScript();

    public long getPrice() {
        return mPrice;
    }

    public void setPrice(Long mPrice) {
        this.mPrice = mPrice;
    }

    public int getHidden() {
        return mHidden;
    }

    public void setHidden(int hidden) {
        this.mHidden = hidden;
    }

    /**
     * Only the value 1 counts as hidden; any other flag reads as visible.
     */
    public boolean isHidden() {
        return mHidden == 1;
    }

    public UFOData getMerchant() {
        // Looks up the merchant on each call; a null or empty id gives null without a lookup.
        return !TextUtils.isEmpty(mMerchantId) ? DataHelpers.getInstance().getMerchantById(mMerchantId) : null;
    }

    public UFOTimeWindow getTimeWindow(int position) {
        // Positions at or past the size give null.
        return mTimeWindowList != null && position < mTimeWindowList.size() ? mTimeWindowList.get(position) : null;
    }

    public int getTimeWindowSize() {
        return mTimeWindowList != null ? mTimeWindowList.size() : 0;
    }

    public int data(String api, String key, int defaultValue) {

        int value = defaultValue;
        JSONArray array = getScript();
        if (array != null) {
            try {
                for (int ii = 0; ii < array.length(); ii++) {

                    JSONObject jsonObject = array.getJSONObject(ii);
                    // Example: api "a", key "b" and script [{"x":{}},{"a":{"b":[5,7]}}] return 5;
                    // the loop stops at the first object with a non-null "a", even if its array is
                    // empty.
                    if (jsonObject.has(api) && !jsonObject.isNull(api)) {
                        JSONObject apiJsonObj = jsonObject.getJSONObject(api);
                        JSONArray jsonArray = apiJsonObj.getJSONArray(key);
                        if (jsonArray != null && jsonArray.length() > 0) {
                            Log.d("TAG", "twid - " + api + jsonArray.getInt(0));
                            value = jsonArray.getInt(0);
                        }
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else
            Log.d("TAG", "script is null");
        // This is defaultValue when the script is null, when no entry matches, or when JSON parsing throws.
        return value;
    }
}
