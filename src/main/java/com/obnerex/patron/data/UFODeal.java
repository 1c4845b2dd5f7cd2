/*
 * Represents one deal parsed from a JSON object. The constructor hands the object to init, which
 * reads the top-level fields and then the nested deal value for percentage, maximum amount, type
 * code and reward, and builds the discount menu from the reward's items. update merges a newer
 * copy field by field and reports whether anything changed, rebuilding the menu when the reward
 * differs. getDisplayValue and updateInfo look up the merchant by this deal's merchant id through
 * DataHelpers, so that id must be set before either gives a result. dealBody, toJSONArray and
 * addDealInfo build request payloads that carry only the deal id.
 */
package com.obnerex.patron.data;

import android.text.TextUtils;

import com.obnerex.patron.helpers.DataHelpers;
import com.obnerex.patron.helpers.ScriptHelper;
import com.obnerex.patron.util.AppUtils;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UFODeal extends UFOData
{
    private final static String TAG = UFODeal.class.getSimpleName();
    
    /**
     * Title and value are read at the top level of the deal JSON, while percentage, max_amount,
     * type and reward are read inside the nested value object.
     */
    private static final String JSON_TITLE = "title", JSON_DEAL_VALUE = "value";

    private static final String JSON_PERCENTAGE = "percentage";

    private static final String JSON_MAX_AMOUNT= "max_amount";

    private static final String JSON_TYPE = "type";

    private static final String JSON_START_TIME = "start_time";

    private static final String JSON_END_TIME = "end_time";

    private static final String JSON_MAX_COUNT_PER_USER = "max_count_per_user";

    private static final String JSON_CLAIM_COUNT = "claim_count";

    private static final String JSON_MAX_COUNT = "max_count";

    private static final String JSON_DISCOUNT  = "discount";

    private static final String JSON_USEABLE  = "useable";
    
    private static final String JSON_ITEMS  = "items";

    private static final String JSON_MINI_SPENT = "mini_spend";

    private static final String JSON_DESCRIPTION  = "description";

    private static final String JSON_FAVORITE_COUNT  = "favorite_count";
    
    private static final String JSON_REWARD="reward";

    private static final String DATE_FORMAT = "yyyy-MM-dd";
    
    /**
     * init in this class never reads coordinates or venue name; they keep these defaults until
     * updateInfo copies them from the merchant.
     */
    private Double mLatitude = 0.0;
    private Double mLongitude = 0.0;
    private String mTitle = "";
    private String mImageUrl = "";
    private String mId = "";
    /**
     * Filled from max_amount inside the deal value object, not from a top-level key.
     */
    private long mMaxValue = 0;
    /**
     * Value and total spent are set only through their setters; update never copies them, but
     * equals compares both.
     */
    private double mValue = 0;
    private double mTotalSpent = 0;
    private String mMerchantId = "";
    /**
     * Start and end times are boxed and compared with equals in update and equals; isExpired
     * compares the end time with System.currentTimeMillis, so it is held in epoch milliseconds.
     */
    private Long mStarTime = 0l;
    private Long mEndTime = 0l;
    private int mMaxCountPerUser;
    private int mClaimCount;
    private int mMaxCount;
    /**
     * Nested value object; init reads percentage, max_amount, type and reward from it, and
     * data(key) exposes any other key it holds.
     */
    private JSONObject mDealValue = null;
    /**
     * Stays ENone when the deal value has no type key or carries a code with no matching constant.
     */
    private  UFODealType mDealType = UFODealType.ENone;
    /**
     * True only when the top-level useable field is the integer 1.
     */
    private boolean mUseable;
    private String mVenueName = "";
    private String mDescription = "";
    private int mFavoriteCount = 0;
    /**
     * Built by updateReward from the reward's items array; stays null while the reward is absent
     * or has no items key.
     */
    private DataList mDiscountMenuList;
    private int mMiniSpent = 0;
    /**
     * Filled from percentage inside the deal value object.
     */
    private int mPercentageSpent = 0;
    private File mImageFile;
    /**
     * Reward object taken from the deal value; its items array feeds the discount menu.
     */
    private JSONObject mReward;
    
    /**
     * Field initialisers have already run when init is called, so any key the JSON omits leaves
     * the default shown in the field declarations.
     */
    public UFODeal(JSONObject jsonObject) throws JSONException
    {
        super(UFODataType.EDeal);
        init(jsonObject);
    }

    public int getFavoriteCount()
    {
        return mFavoriteCount;
    }

    public void setFavoriteCount(int favoriteCount)
    {
        this.mFavoriteCount = favoriteCount;
    }

    public String getDescription()
    {
        return mDescription;
    }

    public void setDescription(String description)
    {
        this.mDescription = description;
    }

    public String getMerchantId()
    {
        return mMerchantId;
    }

    public void setMerchantId(String merchantId)
    {
        this.mMerchantId = merchantId;
    }
    
    public double getValue()
    {
        return mValue;
    }
    
    public double getTotalSpent()
    {
        return mTotalSpent;
    }

    public void setTotalSpent(double totalSpent)
    {
        this.mTotalSpent = totalSpent;
    }

    public long getMaxValue()
    {
        return mMaxValue;
    }

    @Override
    public String getId()
    {
        return mId;
    }

    @Override
    public void setId(String id)
    {
        this.mId = id;
    }

    public Double getLatitude()
    {
        return mLatitude;
    }

    public void setLatitude(Double latitude)
    {
        this.mLatitude = latitude;
    }

    public Double getLongitude()
    {
        return mLongitude;
    }

    public void setLongitude(Double longitude)
    {
        this.mLongitude = longitude;
    }

    public String getTitle()
    {
        return mTitle;
    }

    public void setTitle(String title)
    {
        this.mTitle = title;
    }

    public String getImageUrl()
    {
        return mImageUrl;
    }

    public void setImageUrl(String imageUrl)
    {
        this.mImageUrl = imageUrl;
    }
    
    
    public int getPercentageSpent()
    {
        return mPercentageSpent;
    }

    public void setPercentageSpent(int percentagSpent)
    {
        this.mPercentageSpent = percentagSpent;
    }

    public int getMiniSpend()
    {
        return mMiniSpent;
    }

    public void setMiniSpent(int miniSpent)
    {
        this.mMiniSpent = miniSpent;
    }
    
    public void setImageFile(File file)
    {
        mImageFile = file;
    }
    
    public File getImageFile()
    {
        return mImageFile;
    }
    
    private DecimalFormat df = new DecimalFormat("######0.00");
    /**
     * Returns an empty string when the merchant id is null or the lookup yields nothing or a
     * non-Merchant. Otherwise the discount comes from ScriptHelper for the given order and is
     * formatted by AppUtils; for example, title Lunch, symbol $ and a formatted discount of 5.00
     * give Lunch ($5.00 off).
     */
    public String getDisplayValue(UFOOrder order)
    {
        if(mMerchantId != null)
        {
            UFOData data = DataHelpers.getInstance().getMerchantById(mMerchantId);
            if(data != null && data instanceof Merchant)
            {
                Merchant merchant = (Merchant) data;
                return String.format(Locale.getDefault(), "%s (%s%s off)", getTitle(), merchant.symbol(), AppUtils.formatPrice((double) ScriptHelper.getInstance().getDealDiscount(order, this)));
            }
        }
        return "";
    }
    
    /**
     * Does nothing for an empty merchant id or an unknown merchant; otherwise overwrites the
     * coordinates and venue name with the merchant's, which neither init nor update sets.
     */
    public void updateInfo()
    {
        if(!mMerchantId.isEmpty())
        {
            Merchant merchant = (Merchant)DataHelpers.getInstance().getMerchantById(getMerchantId());
            if(merchant != null)
            {
                setLongitude(merchant.getLongitude());
                setLatitude(merchant.getLatitude());
                setVenueName(merchant.getName());
            }
        }
    }

    public String getVenueName()
    {
        return mVenueName;
    }

    public void setVenueName(String venueName)
    {
        this.mVenueName = venueName;
    }

    public void setMaxValue(long maxValue)
    {
        this.mMaxValue = maxValue;
    }

    public void setValue(double value)
    {
        this.mValue = value;
    }

    public Long getStarTime()
    {
        return mStarTime;
    }

    public void setStarTime(Long startTime)
    {
        this.mStarTime = startTime;
    }

    public Long getEndTime()
    {
        return mEndTime;
    }

    public void setEndTime(Long endTime)
    {
        this.mEndTime = endTime;
    }

    public int getMaxCountPerUser()
    {
        return mMaxCountPerUser;
    }

    public void setMaxCountPerUser(int maxCountPerUser)
    {
        this.mMaxCountPerUser = maxCountPerUser;
    }

    public int getClaimCount()
    {
        return mClaimCount;
    }

    public void setClaimCount(int claimCount)
    {
        this.mClaimCount = claimCount;
    }

    public int getMaxCount()
    {
        return mMaxCount;
    }

    public void setMaxCount(int maxCount)
    {
        this.mMaxCount = maxCount;
    }

    public JSONObject getDealValue()
    {
        return mDealValue;
    }

    public void setDealValue(JSONObject dealValue)
    {
        this.mDealValue = dealValue;
    }

    public  UFODealType getDealType()
    {
        return mDealType;
    }

    public void setDealType( UFODealType dealType)
    {
        this.mDealType = dealType;
    }
    
    public boolean isUseable()
    {
        return mUseable;
    }
    
    /**
     * Returns null, not an empty list, until updateReward has built the menu.
     */
    public ArrayList<UFOData> getDiscountMenuList()
    {
        return mDiscountMenuList != null ? mDiscountMenuList.getItems() : null;
    }
    
    /**
     * Rebuilds the discount menu from the reward's "items" array. A JSONException while building
     * an entry is only printed, and the list is left as it was.
     */
    public void updateReward()
    {
        try 
        {
            // Without a reward or an items key nothing below runs and any existing menu is kept
            // unchanged.
            if(mReward != null && hasValue(mReward, JSON_ITEMS))
            {
                mDiscountMenuList = initDataList(mDiscountMenuList);
                JSONArray array = mReward.optJSONArray(JSON_ITEMS);
                // An empty items array adds no entries.
                if(array.length() > 0)
                {
                    ArrayList<UFOData> items = new ArrayList<>();
                    for(int i = 0; i < array.length(); i++)
                    {
                        JSONObject jo = array.optJSONObject(i);
                        // A JSONException from any element leaves the loop before
                        // addDataToDataList, so none of the entries parsed so far are added.
                        items.add(new DiscountMenu(jo));
                    }
                    addDataToDataList(mDiscountMenuList, items, true, true, false);
                    
                }
            }
        } catch (JSONException e) 
        {
            e.printStackTrace();
        }
    }
    
    public JSONObject  getReward()
    {
        return mReward;
    }
    
    @Override
    protected void init(JSONObject jsonObject) throws JSONException
    {
        // Base fields are read first; every block below fills a field only when its key is
        // present, so absent keys keep the defaults.
        super.init(jsonObject);
        
        if(jsonObject != null)
        {
            if(hasValue(jsonObject, JSON_TITLE))
            {
                mTitle = jsonObject.optString(JSON_TITLE);
            }
            
            if(hasValue(jsonObject, "id"))
            {
                mId = jsonObject.optString("id");
            }
            
            if(hasValue(jsonObject, JSON_MINI_SPENT))
            {
                // getInt and getLong throw JSONException when a present value cannot be converted,
                // which aborts init and therefore the constructor.
                mMiniSpent = jsonObject.getInt(JSON_MINI_SPENT);
            }
            
            if(hasValue(jsonObject, "merchant_id"))
            {
                mMerchantId = jsonObject.getString("merchant_id");
            }
            
            if(hasValue(jsonObject, "image"))
            {
                mImageUrl= jsonObject.optString("image");
            }
            
            if(hasValue(jsonObject, JSON_DESCRIPTION))
            {
                mDescription= jsonObject.getString(JSON_DESCRIPTION);
            }
            
            if(hasValue(jsonObject, JSON_START_TIME))
            {
                mStarTime= jsonObject.getLong(JSON_START_TIME);
            }
            
            if(hasValue(jsonObject, JSON_END_TIME))
            {
                mEndTime= jsonObject.getLong(JSON_END_TIME);
            }
            if(hasValue(jsonObject, JSON_MAX_COUNT_PER_USER))
            {
                mMaxCountPerUser= jsonObject.getInt(JSON_MAX_COUNT_PER_USER);
            }
            if(hasValue(jsonObject, JSON_CLAIM_COUNT))
            {
                mClaimCount= jsonObject.getInt(JSON_CLAIM_COUNT);
            }
            
            if(hasValue(jsonObject, JSON_MAX_COUNT))
            {
                mMaxCount= jsonObject.getInt(JSON_MAX_COUNT);
            }
            if(hasValue(jsonObject, JSON_FAVORITE_COUNT))
            {
                mFavoriteCount= jsonObject.getInt(JSON_FAVORITE_COUNT);
            }
            
            if(hasValue(jsonObject, JSON_DEAL_VALUE))
            {
                // getJSONObject throws when the value key is present but does not hold an object.
                mDealValue= jsonObject.getJSONObject(JSON_DEAL_VALUE);
            }
            
            // Must come after the value object is read; the nested percentage, max amount, type
            // and reward fields all depend on it.
            if(mDealValue != null)
            {
                if(hasValue(mDealValue, JSON_PERCENTAGE))
                {
                    mPercentageSpent = mDealValue.getInt(JSON_PERCENTAGE);
                }
                if(hasValue(mDealValue, JSON_MAX_AMOUNT))
                {
                    mMaxValue = mDealValue.getLong(JSON_MAX_AMOUNT);
                }
                if(hasValue(mDealValue, JSON_TYPE))
                {
                    // Codes without a matching constant, such as 3, map to ENone.
                    mDealType =  UFODealType.getType(mDealValue.getInt(JSON_TYPE));
                }
                
                if(hasValue(mDealValue, JSON_REWARD))
                {
                    mReward = mDealValue.getJSONObject(JSON_REWARD);
                    // Called during init so the discount menu is ready once construction finishes.
                    updateReward();
                }
                
            }
            
            if(hasValue(jsonObject, JSON_USEABLE))
            {
                // Any other integer, such as 0 or 2, reads as false.
                mUseable= jsonObject.getInt(JSON_USEABLE) == 1;
            }
        }
    }

    /**
     * Copies each differing field from a newer deal and returns true if any field changed or the
     * base class update reported a change; a null or non-UFODeal argument returns false and
     * changes nothing. Value, total spent, coordinates, venue name and image file are not copied.
     */
    @Override
    public boolean update(Object object)
    {
        boolean ret = false;
        if(object != null)
        {
            if(object instanceof UFODeal)
            {
                UFODeal deal = (UFODeal) object;
                
                // Base fields are merged first and count toward the result.
                if(super.update(deal))
                {
                    ret = true;
                }
                
                if(!mId.equals(deal.mId))
                {
                    mId = deal.mId;
                    ret = true;
                }
                
                if(!mImageUrl.equals(deal.mImageUrl))
                {
                    mImageUrl = deal.mImageUrl;
                    ret = true;
                }
                
                if(!mTitle.equals(deal.mTitle))
                {
                    mTitle = deal.mTitle;
                    ret = true;
                }
                
                if(mMaxValue != deal.mMaxValue)
                {
                    mMaxValue = deal.mMaxValue;
                    ret = true;
                }
                
                if(mMiniSpent != deal.mMiniSpent)
                {
                    mMiniSpent = deal.mMiniSpent;
                    ret = true;
                }
                
                if(!mMerchantId.equals(deal.mMerchantId))
                {
                    mMerchantId = deal.mMerchantId;
                    ret = true;
                }
                
                if(!mStarTime.equals(deal.mStarTime))
                {
                    mStarTime = deal.mStarTime;
                    ret = true;
                }
                
                if(!mEndTime.equals(deal.mEndTime))
                {
                    mEndTime = deal.mEndTime;
                    ret = true;
                }
                
                if(mMaxCountPerUser != deal.mMaxCountPerUser)
                {
                    mMaxCountPerUser = deal.mMaxCountPerUser;
                    ret = true;
                }
                
                if(mClaimCount != deal.mClaimCount)
                {
                    mClaimCount = deal.mClaimCount;
                    ret = true;
                }
                
                if(mMaxCount != deal.mMaxCount)
                {
                    mMaxCount = deal.mMaxCount;
                    ret = true;
                }
                
               
                // Compared by reference, so a value object from a separately parsed deal replaces
                // this one whenever the references differ, even with equal contents.
                if(mDealValue != deal.mDealValue)
                {
                    mDealValue = deal.mDealValue;
                    ret = true;
                }
                
                if(!mDealType.equals(deal.mDealType))
                {
                    mDealType = deal.mDealType;
                    ret = true;
                }
                
                if(mPercentageSpent != deal.mPercentageSpent)
                {
                    mPercentageSpent = deal.mPercentageSpent;
                    ret = true;
                }
                
                if(!mDescription.equals(deal.mDescription))
                {
                    mDescription = deal.mDescription;
                    ret = true;
                }
                
                if(mFavoriteCount!= deal.mFavoriteCount)
                {
                    mFavoriteCount = deal.mFavoriteCount;
                    ret = true;
                }
                
                
                // Clearing the list before updateReward means a new reward without items leaves
                // the menu null instead of keeping entries built from the old reward.
                if(!isObjectEquals(mReward, deal.mReward))
                {
                    mReward = deal.mReward;
                    mDiscountMenuList = null;
                    updateReward();
                    ret = true;
                }
                
                if(mUseable!= deal.mUseable)
                {
                    mUseable = deal.mUseable;
                    ret = true;
                }
            }
        }
        return ret;
    }

    @Override
    public JSONObject postBody()
    {
        return new JSONObject();
    }

    public JSONObject postBookMarkBody(boolean favorite)
    {
        return new JSONObject();
    }
    
    /**
     * Adds a deals array, holding one object with this deal's id, to the given request object; a
     * null target is ignored.
     */
    public void addDealInfo(JSONObject jsonObject) throws JSONException
    {
        if(jsonObject != null)
        {
            putJSONObject(jsonObject, "deals", toJSONArray(), null);
        }
    }
    
    public JSONObject claimBody()
    {
        return new JSONObject();
    }
    
    /**
     * Returns an object holding only the id, or an empty object when the id is null or empty; a
     * JSONException from put is printed and the object is returned as it stands.
     */
    public JSONObject dealBody()
    {
        JSONObject obj = new JSONObject();
        try
        {
            if(!TextUtils.isEmpty(mId))
                obj.put("id", mId);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        return obj;
    }
    
    /**
     * Always yields a one-element array, because dealBody never returns null.
     */
    private JSONArray toJSONArray()
    {
        JSONArray arr = new JSONArray();
        JSONObject dealObj = dealBody();
        if(dealObj != null)
            arr.put(dealObj);
        return arr;
    }
    
    /**
     * Returns the raw value stored under key in the deal value object, or null when there is no
     * value object, the key is absent or reading it throws.
     */
    public Object data(String key)
    {
        Object data = null;
        if(mDealValue != null && hasValue(mDealValue, key))
        {
            try
            {
                data = mDealValue.get(key);
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        return data;
    }
    
    @Override
    public String toString()
    {
        // Prints only a subset of fields; the times, claim counts, value object and reward are
        // left out.
        StringBuilder sb = new StringBuilder();
        sb.append("UFODeal{");
        sb.append("MercahntId = "); sb.append(mMerchantId);
        sb.append(",mLatitude = "); sb.append(mLatitude);
        sb.append(", mLongitude = "); sb.append(mLongitude);
        sb.append(", mTitle = '"); sb.append(mTitle).append('\'');
        sb.append(", mImageUrl = '"); sb.append(mImageUrl).append('\'');
        sb.append(", mId = '"); sb.append(mId).append('\'');
        sb.append(", mMaxValue = "); sb.append(mMaxValue);
        sb.append(", mPercentageSpent = "); sb.append(mPercentageSpent);
        sb.append(", mMiniSpent = "); sb.append(mMiniSpent);
        sb.append(", mFavoriteCount = "); sb.append(mFavoriteCount);
        sb.append(", mType = "); sb.append(mDealType);
        sb.append(", mUseable = "); sb.append(mUseable);
        sb.append('}');
        return sb.toString();
    }
    
    /**
     * Compares every parsed and set field except coordinates, venue name, description, discount
     * menu and image file. Doubles go through Double.compare, so NaN equals NaN and 0.0 differs
     * from -0.0.
     */
    @Override
    public boolean equals(Object o) 
    {
        if (this == o) 
            return true;
        if (o == null || getClass() != o.getClass()) 
            return false;

        UFODeal deal = (UFODeal) o;

        if (mMaxValue != deal.mMaxValue)
            return false;
        if (mFavoriteCount != deal.mFavoriteCount)
            return false;
        if (Double.compare(deal.mValue, mValue) != 0)
            return false;
        if (Double.compare(deal.mTotalSpent, mTotalSpent) != 0)
            return false;
        if (mMaxCountPerUser != deal.mMaxCountPerUser)
            return false;
        if (mClaimCount != deal.mClaimCount)
            return false;
        if (mMaxCount != deal.mMaxCount)
            return false;
        if (!mDealType.equals(deal.mDealType))
            return false;
        if (mMiniSpent != deal.mMiniSpent)
            return false;
        if (mPercentageSpent != deal.mPercentageSpent)
            return false;
        if (!mTitle.equals(deal.mTitle))
            return false;
        if (!mImageUrl.equals(deal.mImageUrl))
            return false;
        if (!mId.equals(deal.mId))
            return false;
        if (!mMerchantId.equals(deal.mMerchantId))
            return false;
        if (!mStarTime.equals(deal.mStarTime))
            return false;
        if (!mEndTime.equals(deal.mEndTime))
            return false;
        // Null-safe comparison of the value objects that delegates to JSONObject.equals.
        if (mDealValue == null ? deal.mDealValue != null : !mDealValue.equals(deal.mDealValue))
            return false;
        
        // Uses the same helper that update uses to detect a changed reward.
        if (!isObjectEquals(mReward, deal.mReward))
            return false;
        
        if (mUseable != deal.mUseable)
            return false;

        return true;
    }
    
    /**
     * An end time of zero or less means the deal never expires; with an end time of 5000 and a
     * current time of 6000 the deal is expired, and at 4000 it is not.
     */
    public boolean isExpired()
    {
        return getEndTime() > 0 && getEndTime() < System.currentTimeMillis();
    }
}
