/*
 * Builds a POST to the account's bind_card endpoint carrying the caller's JSON object, and parses
 * the reply as generic JSON. The account is both the path source and the data echoed in
 * ResponseResult.
 */
package com.obnerex.patron.network.request;

import android.text.TextUtils;

import com.obnerex.patron.data.Account;

import okhttp3.RequestBody;

import org.json.JSONObject;

class BindCardRequest extends DataBodyRequest {

    private final Account account;
    private JSONObject body = null;

    BindCardRequest(Account account, JSONObject body) {
        super(UFORequestType.EBindCard, null);
        setData(account);
        this.account = account;
        this.body = body;
    }

    @Override
    protected RequestBody createBody() {
        // A null or empty body leads to null here, which DataBodyRequest.build replaces with an
        // empty POST body.
        RequestBody requestBody = null;
        if (body != null) {
            String bodyContent = body.toString();
            if (!TextUtils.isEmpty(bodyContent)) {
                requestBody = createRequestBody(bodyContent);
            }
        }

        return requestBody;
    }

    @Override
    protected String getPath() {
        // A null account or empty id gives a null path and no request.
        return (account == null || TextUtils.isEmpty(account.getId())) ? null :
                "users/" + account.getId() + "/bind_card/";
    }

    @Override
    protected Object parseBody(String body) {
        return parseJson(body);
    }
}
