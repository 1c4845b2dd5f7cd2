/*
 * Fetches one transaction of the signed-in user at users/{userId}/transactions/{transactionId} and
 * parses it as a single transaction.
 */
package com.obnerex.patron.network.request;

import android.text.TextUtils;

import com.obnerex.patron.data.Account;
import com.obnerex.patron.data.UFODataType;
import com.obnerex.patron.util.AppPreferences;

public class GetTransactionRequest extends PagedRequest {
    private String transactionId;
    private String userId;

    public GetTransactionRequest(String transactionId) {
        super(UFORequestType.EGetTransaction);
        this.transactionId = transactionId;

        // The user id comes only from a stored account that reports isEffective; otherwise it
        // stays null.
        Account account = AppPreferences.getInstance().getAccount();
        if (null != account && account.isEffective()) {
            userId = account.getId();
        }
    }

    @Override
    protected String getPath() {
        // This path is null, not empty, when either id is missing.
        String path = null;
        if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(transactionId)) {
            path = "users/" + userId + "/transactions/" + transactionId;
        }
        return path;
    }

    @Override
    protected Object parseBody(String body) {
        return parseData(UFODataType.ETransaction, body);
    }
}
