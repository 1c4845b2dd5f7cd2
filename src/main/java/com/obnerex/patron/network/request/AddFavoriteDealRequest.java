/*
 * Builds the request that marks a deal as a favorite of the signed-in user at
 * users/{userId}/favorite_deals/{dealId}. The user id is read once from the stored account at
 * construction. The response body is not parsed: the deal given to the constructor is handed back
 * as the result.
 */
package com.obnerex.patron.network.request;

import android.text.TextUtils;

import com.obnerex.patron.data.Account;
import com.obnerex.patron.data.UFOData;
import com.obnerex.patron.data.UFODeal;
import com.obnerex.patron.util.AppPreferences;

public class AddFavoriteDealRequest extends DataBodyRequest {
    private static String TAG = AddFavoriteDealRequest.class.getName();

    private UFODeal deal = null;
    private String userId;

    public AddFavoriteDealRequest(UFOData data) {
        super(UFORequestType.EAddFavoriteDeal, data);

        // Only a UFODeal supplies the deal id; any other data leaves deal null, so getPath returns
        // null.
        if (data != null && data instanceof UFODeal) {
            deal = (UFODeal) data;
        }

        setData(data);

        // The user id comes only from a stored account that reports isEffective; otherwise it
        // stays null and getPath returns null.
        Account account = AppPreferences.getInstance().getAccount();
        if (null != account && account.isEffective()) {
            userId = account.getId();
        }
    }

    @Override
    protected String getPath() {
        String path = null;
        if (!TextUtils.isEmpty(userId) && null != deal) {
            path = "users/" + userId + "/favorite_deals/" + deal.getId();
        }
        return path;
    }

    @Override
    protected Object parseBody(String body) {
        Object obj = null;

        if (null != deal) {
            obj = deal;
        }

        return obj;
    }
}
