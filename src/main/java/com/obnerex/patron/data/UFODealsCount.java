/*
 * Holds a single total item count parsed from the TotalItemsCount key. The constructor runs the
 * base init and then reads the count, and update copies a newer count across.
 */
package com.obnerex.patron.data;

import org.json.JSONException;
import org.json.JSONObject;

public class UFODealsCount extends UFOData
{
    private static final String JSON_TOTAL_ITEMS_COUNT = "TotalItemsCount";

    private int mTotalItemsCount;

    public UFODealsCount(JSONObject jsonObject) throws JSONException
    {
        super(UFODataType.EDealsCount);
        init(jsonObject);
    }

    public int getCount()
    {
        return mTotalItemsCount;
    }

    public void setCount(int count)
    {
        this.mTotalItemsCount = count;
    }

    @Override
    protected void init(JSONObject jsonObject) throws JSONException
    {
        super.init(jsonObject);
        if (jsonObject != null && hasValue(jsonObject, JSON_TOTAL_ITEMS_COUNT))
        {
            // optInt yields 0 for a non-numeric value instead of throwing, so a malformed count
            // reads as zero.
            mTotalItemsCount = jsonObject.optInt(JSON_TOTAL_ITEMS_COUNT);
        }
    }
    
    /**
     * Unlike UFODeal.update, no base fields are merged; returns true only when the count differs,
     * and false for null or any other type.
     */
    @Override
    public boolean update(Object object)
    {
        boolean ret = false;
        if (object != null)
        {
            if (object instanceof UFODealsCount)
            {
                UFODealsCount count = (UFODealsCount) object;

                if (mTotalItemsCount != count.mTotalItemsCount)
                {
                    mTotalItemsCount = count.mTotalItemsCount;
                    ret = true;
                }
            }
        }
        return ret;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("UFODealsCount{");
        sb.append("TotalItemsCount = "); 
        sb.append(mTotalItemsCount);
        sb.append('}');
        return sb.toString();
    }
}
