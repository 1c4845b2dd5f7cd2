/*
 * Claims a deal at its merchant, handing the item to the data-body base, and parses the reply as a
 * claimed-deal object.
 */
package com.obnerex.patron.network.request;

import android.text.TextUtils;

import com.obnerex.patron.data.UFOData;
import com.obnerex.patron.data.UFODataType;
import com.obnerex.patron.data.UFODeal;

public class ClaimDealRequest extends DataBodyRequest {
    private UFOData item;
    private String merchantId;

    public ClaimDealRequest(UFOData item) {
        super(UFORequestType.EClaimDeal, item);
        this.item = item;

        // Only deal items supply a merchant id; any other item leaves it null, so getPath returns
        // "".
        if (this.item instanceof UFODeal)
            merchantId = ((UFODeal) this.item).getMerchantId();
    }

    @Override
    protected String getPath() {
        // For merchant "7" and deal id "3" the path is "restaurants/7/deals/3", with no trailing
        // slash.
        return !TextUtils.isEmpty(merchantId) ? "restaurants/" + merchantId + "/deals/" + item.getId() : "";
    }

    @Override
    protected Object parseBody(String body) {
        return parseData(UFODataType.EClaimDeal, body);
    }
}
