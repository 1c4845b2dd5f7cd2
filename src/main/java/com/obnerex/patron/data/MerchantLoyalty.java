/*
 * A merchant's loyalty programme terms parsed from JSON: a reward, a spend amount, an activation
 * flag and a description. update copies each differing field from another MerchantLoyalty,
 * including serverId, and reports whether any changed.
 */
package com.obnerex.patron.data;

import org.json.JSONException;
import org.json.JSONObject;

public class MerchantLoyalty extends UFOData {

    private long reward = 0;
    private long spendAmount = 0;
    private int activate = 0;
    /**
     * Starts as an empty string rather than null, so update has a receiver for equals.
     */
    private String description = "";
    /**
     * Not set by init, so a parsed instance keeps 0 here unless update copies a value in.
     */
    private int serverId = 0;

    public MerchantLoyalty(JSONObject object) throws JSONException {
        super(UFODataType.EMerchantLoyalty);
        init(object);
    }

    public long getReward() {
        return reward;
    }

    public long getSpendAmount() {
        return spendAmount;
    }

    public boolean isActive() {
        // Only the value 1 counts as active; 0, 2 or any other value is inactive.
        return activate == 1;
    }

    public String getDescription() {
        return  description;
    }

    //================================================================================
    // Initialization
    //================================================================================

    @Override
    protected void init(JSONObject object) throws JSONException {
        super.init(object);
        if (object != null) {
            // A present value of the wrong type makes getLong, getInt or getString throw
            // JSONException, and parsing stops there.
            if (hasValue(object, "reward")) {
                reward = object.getLong("reward");
            }

            if (hasValue(object, "spend_amount")) {
                spendAmount = object.getLong("spend_amount");
            }

            if (hasValue(object, "activate")) {
                activate = object.getInt("activate");
            }

            if (hasValue(object, "description")) {
                description = object.getString("description");
            }

        }
    }

    //================================================================================
    // DataChanged
    //================================================================================

    @Override
    public boolean update(Object object) {
        boolean result = false;
        if (object != null && object instanceof MerchantLoyalty) {
            MerchantLoyalty merchantLoyalty = (MerchantLoyalty) object;

            // The base merge runs first, and every field check below still runs, so one call
            // copies all the differences.
            if (super.update(merchantLoyalty)) {
                result = true;
            }
            if (this.reward != merchantLoyalty.reward) {
                this.reward = merchantLoyalty.reward;
                result = true;
            }

            if (this.spendAmount != merchantLoyalty.spendAmount) {
                this.spendAmount = merchantLoyalty.spendAmount;
                result = true;
            }
            if (this.activate != merchantLoyalty.activate) {
                this.activate = merchantLoyalty.activate;
                result = true;
            }
            if (this.serverId != merchantLoyalty.serverId) {
                this.serverId = merchantLoyalty.serverId;
                result = true;
            }
            // An incoming null description counts as a change and is stored.
            if (!this.description.equals(merchantLoyalty.description)) {
                this.description = merchantLoyalty.description;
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
        // Prints under the same UFOLoyalty tag that Loyalty uses.
        return "UFOLoyalty{" +
                "mReward=" + reward +
                ", mSpendAmount=" + spendAmount +
                ", mActivate=" + activate +
                ", mDescription='" + description + '\'' +
                ", mServerId=" + serverId +
                '}';
    }

}
