/*
 * Fetches the bills of a user at users/{userId}/bills/ and parses them as a list of orders.
 */
package com.obnerex.patron.network.request;

import android.text.TextUtils;

import com.obnerex.patron.data.Account;
import com.obnerex.patron.data.UFODataType;
import com.obnerex.patron.util.AppPreferences;

public class GetUserBillsRequest extends PagedRequest {
    private String userId = null;

    public GetUserBillsRequest(String userId) {
        super(UFORequestType.EGetUserBills);

        // A null or empty userId falls back to the stored account's id; unlike
        // GetTransactionRequest, isEffective is not checked here.
        if (TextUtils.isEmpty(userId)) {
            Account account = AppPreferences.getInstance().getAccount();
            if (null != account) {
                this.userId = account.getId();
            }
        } else {
            this.userId = userId;
        }
    }

    @Override
    protected String getPath() {
        // With no user id, the path is empty.
        return TextUtils.isEmpty(userId) ? "" : "users/" + userId + "/bills/";
    }

    @Override
    protected Object parseBody(String body) {
        return parseDataList(UFODataType.EOrder, body);
    }
}
