/*
 * Customer loyalty balance at one merchant, parsed from JSON. It holds spend, reward, pending used
 * reward, a time window and a flag, plus merchant and user ids. getAvailableReward subtracts the
 * pending used reward from the reward. getRewardLabel formats the reward for display, taking the
 * currency symbol from the merchant found through DataHelpers. update copies each differing field
 * from another Loyalty and reports whether any changed.
 */
package com.obnerex.patron.data;

import com.obnerex.patron.App;
import com.obnerex.patron.R;
import com.obnerex.patron.helpers.DataHelpers;

import android.text.TextUtils;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Loyalty extends UFOData {

    //================================================================================
    // Constructors
    //================================================================================

    private String merchantId;
    private String userId;
    private long spend = 0;
    private long pendingUsedReward =0;
    private long loyaltyAmount = 0;
    private long reward = 0;
    private long startTime = 0;
    private long expireTime = 0;
    private int flag = 0;

    public Loyalty(JSONObject object) throws JSONException {
        super(UFODataType.ELoyalty);
        init(object);
    }

    //================================================================================
    // Getter Methods
    //================================================================================

    public String getMerchantId() {
        return merchantId;
    }

    public String getUserId() {
        return userId;
    }

    public long getSpend() { return spend; }

    /**
     * Example: reward 500 and pending 200 give 300. The result goes negative when pending exceeds
     * reward.
     */
    public long getAvailableReward() { return reward - pendingUsedReward; }

    /**
     * Returns the reward field, not loyaltyAmount.
     */
    public long getLoyaltyAmount() { return reward; }

    public String getRewardLabel() {
        // Returns an empty string when the merchant id is missing or no Merchant is found for it.
        if (merchantId != null) {
            UFOData data = DataHelpers.getInstance().getMerchantById(merchantId);
            if (data != null && data instanceof Merchant) {
                // Integer division drops the remainder, so a reward of 1250 gives 12.
                long value =  getLoyaltyAmount() / 100;
                // The first placeholder receives an empty string, so the label begins with a
                // space.
                return String.format(Locale.getDefault(), "%s %s (%s%s off)","", App.getContext().getResources().getString(R.string.dialog_rewards),((Merchant) data).symbol(), value);
            }
        }
        return "";
    }

    //================================================================================
    // Initialization
    //================================================================================

    @Override
    protected void init(JSONObject object) throws JSONException {
        // Base fields are parsed first. An absent key keeps the field's default, while a present
        // value of the wrong type makes the getter throw JSONException.
        super.init(object);
        if (object != null) {
            if (hasValue(object, "merchant_id")) {
                merchantId = object.getString("merchant_id");
            }
            if (hasValue(object, "user_id")) {
                userId = object.getString("user_id");
            }
            if (hasValue(object, "spend")) {
                spend = object.getLong("spend");
            }
            if (hasValue(object, "pending_used_reward")) {
                pendingUsedReward = object.getLong("pending_used_reward");
            }
            if (hasValue(object, "reward")) {
                reward = object.getLong("reward");
            }
            if (hasValue(object, "loyalty_amount")) {
                loyaltyAmount = object.getLong("loyalty_amount");
            }
            if (hasValue(object, "flag")) {
                flag = object.getInt("flag");
            }
            if (hasValue(object, "start_time")) {
                startTime = object.getLong("start_time");
            }
            if (hasValue(object, "expire_time")) {
                expireTime = object.getLong("expire_time");
            }

        }
    }

    //================================================================================
    // DataChanged
    //================================================================================

    @Override
    public boolean update(Object object) {
        boolean result = false;
        if (object != null && object instanceof Loyalty) {
            Loyalty loyalty = (Loyalty) object;

            // The base merge runs first, and every field check below still runs, so one call
            // copies all the differences.
            if (super.update(loyalty)) {
                result = true;
            }
            if (this.spend != loyalty.spend) {
                this.spend = loyalty.spend;
                result = true;
            }

            if (this.reward != loyalty.reward) {
                this.reward = loyalty.reward;
                result = true;
            }
            if (this.flag != loyalty.flag) {
                this.flag = loyalty.flag;
                result = true;
            }
            if (this.startTime != loyalty.startTime) {
                this.startTime = loyalty.startTime;
                result = true;
            }
            if (this.expireTime != loyalty.expireTime) {
                this.expireTime = loyalty.expireTime;
                result = true;
            }
            // merchantId and userId may be null on either instance when parsed without
            // merchant_id or user_id.
            if (!TextUtils.equals(this.merchantId, loyalty.merchantId)) {
                this.merchantId = loyalty.merchantId;
                result = true;
            }
            if (!TextUtils.equals(this.userId, loyalty.userId)) {
                this.userId = loyalty.userId;
                result = true;
            }
            // Compared separately from reward, so a change in either one counts.
            if (this.loyaltyAmount != loyalty.loyaltyAmount ) {
                this.loyaltyAmount = loyalty.loyaltyAmount;
                result = true;
            }

            if (this.pendingUsedReward != loyalty.pendingUsedReward ) {
                this.pendingUsedReward = loyalty.pendingUsedReward;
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
        // The labels differ from the field names: mLoyalty shows spend, mPendingLoyalty the
        // pending used reward and mAmount the reward. loyaltyAmount is not printed.
        return "UFOLoyalty{" +
                "mMerchantId='" + merchantId + '\'' +
                ", mUserId='" + userId + '\'' +
                ", mLoyalty=" + spend +
                ", mPendingLoyalty=" + pendingUsedReward +
                ", mAmount=" + reward +
                ", mStartTime=" + startTime +
                ", mExpireTime=" + expireTime +
                ", mFlag=" + flag +
                '}';
    }
}
