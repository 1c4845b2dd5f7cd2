/*
 * Fetches a page of a user's orders at users/{userId}/orders/ and parses them as a list.
 */
package com.obnerex.patron.network.request;

import android.text.TextUtils;

import com.obnerex.patron.data.Account;
import com.obnerex.patron.data.UFODataType;
import com.obnerex.patron.util.AppPreferences;

class GetUserOrderListRequest extends PagedRequest {
    private String userId = null;

    GetUserOrderListRequest(String userId, int limit, int offset) {
        super(UFORequestType.EGetUserOrderList);
        // An empty userId falls back to the stored account's id, whether or not the account
        // reports isEffective.
        if (TextUtils.isEmpty(userId)) {
            Account account = AppPreferences.getInstance().getAccount();
            if (null != account) {
                this.userId = account.getId();
            }
        } else {
            this.userId = userId;
        }

        // Example: limit 20 and offset 40 add &limit=20&offset=40 through
        // PagedRequest.getCommonParams.
        setPaging(limit, offset);
    }

    @Override
    protected String getPath() {
        return TextUtils.isEmpty(userId) ? "" : "users/" + userId + "/orders/";
    }

    @Override
    protected Object parseBody(String body) {
        return parseDataList(UFODataType.EOrder, body);
    }
}
