/*
 * Lists the signed-in user's favorite deals and parses them as deal objects.
 */
package com.obnerex.patron.network.request;

import android.text.TextUtils;

import com.obnerex.patron.data.Account;
import com.obnerex.patron.data.UFODataType;
import com.obnerex.patron.util.AppPreferences;

public class GetFavoriteDealsRequest extends PagedRequest {
    private String userId;

    public GetFavoriteDealsRequest() {
        super(UFORequestType.EGetFavoriteDeals);

        // The account is read once here, so signing in or out after construction does not change
        // the path; without an effective account userId stays null and the path is "".
        Account account = AppPreferences.getInstance().getAccount();
        if (account != null && account.isEffective())
            userId = account.getId();
    }

    @Override
    protected String getPath() {
        return !TextUtils.isEmpty(userId) ? "users/" + userId + "/favorite_deals" : "";
    }

    @Override
    protected Object parseBody(String body) {
        return parseDataList(UFODataType.EDeal, body);
    }
}
