/*
 * Lists the deals the signed-in user has claimed, taking the user id from the stored account when
 * that account is effective.
 */
package com.obnerex.patron.network.request;

import android.text.TextUtils;

import com.obnerex.patron.data.Account;
import com.obnerex.patron.data.UFODataType;
import com.obnerex.patron.util.AppPreferences;

public class GetClaimDealsRequest extends PagedRequest {
    private String userId = "";

    public GetClaimDealsRequest() {
        super(UFORequestType.EGetClaimDeals);

        Account account = AppPreferences.getInstance().getAccount();
        if (account != null && account.isEffective())
            this.userId = account.getId();
    }

    @Override
    protected String getPath() {
        // Without an effective account the id stays "" and the path is ""; the path has no
        // trailing slash after "deals".
        return TextUtils.isEmpty(userId) ? "" : "users/" + userId + "/deals";
    }

    @Override
    protected Object parseBody(String body) {
        return parseDataList(UFODataType.EClaimDeal, body);
    }
}
