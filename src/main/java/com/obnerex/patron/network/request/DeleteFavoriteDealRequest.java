/*
 * Removes a deal from the signed-in user's favorite deals; the user comes from the account stored
 * in app preferences, not from a parameter.
 */
package com.obnerex.patron.network.request;

import android.text.TextUtils;

import com.obnerex.patron.data.Account;
import com.obnerex.patron.data.UFOData;
import com.obnerex.patron.data.UFODeal;
import com.obnerex.patron.util.AppPreferences;

public class DeleteFavoriteDealRequest extends BaseDeleteRequest {
    private UFODeal deal = null;
    private String userId;

    public DeleteFavoriteDealRequest(UFOData item) {
        // The delete target is null, so build always sends a DELETE with no body.
        super(UFORequestType.EDeleteFavoriteDeal, null);

        // A non-deal item is still attached through setData but leaves deal null, which makes
        // getPath return null.
        if (item != null && item instanceof UFODeal)
            deal = (UFODeal) item;

        setData(item);

        Account account = AppPreferences.getInstance().getAccount();
        if (account != null && account.isEffective())
            userId = account.getId();
    }

    @Override
    protected String getPath() {
        return !TextUtils.isEmpty(userId) && deal != null ? "users/" + userId + "/favorite_deals/" + deal.getId() : null;
    }

    @Override
    protected Object parseBody(String body) {
        // The response body is discarded, and callers receive null.
        return null;
    }
}
