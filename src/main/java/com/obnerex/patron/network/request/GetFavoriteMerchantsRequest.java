/*
 * Lists the signed-in user's favorite merchants and parses them as merchant objects. The
 * constructor is package-private, so instances can only be made inside this package.
 */
package com.obnerex.patron.network.request;

import android.text.TextUtils;

import com.obnerex.patron.data.Account;
import com.obnerex.patron.data.UFODataType;
import com.obnerex.patron.util.AppPreferences;

public class GetFavoriteMerchantsRequest extends PagedRequest {
    private String userId;

    GetFavoriteMerchantsRequest() {
        super(UFORequestType.EGetFavoriteMerchants);
        Account account = AppPreferences.getInstance().getAccount();
        if (account != null && account.isEffective())
            userId = account.getId();
    }

    @Override
    protected String getPath() {
        // Without a user id the path is null rather than "", unlike most sibling requests.
        return TextUtils.isEmpty(userId) ? null : "users/" + userId + "/favorite_merchants/";
    }

    @Override
    protected Object parseBody(String body) {
        return parseDataList(UFODataType.EMerchant, body);
    }

}
