/*
 * Posts the account's login JSON to users/login/ and parses the reply as generic JSON. Because its
 * type is ESignIn, createBuilder sends the configured default token, not the account's.
 */
package com.obnerex.patron.network.request;

import com.obnerex.patron.data.Account;

import okhttp3.RequestBody;

import org.json.JSONObject;

class SignInRequest extends DataBodyRequest {

    private Account account;

    SignInRequest(Account account) {
        super(UFORequestType.ESignIn, account);
        setData(account);
        this.account = account;
    }

    @Override
    protected String getPath() {
        return account == null ? null : "users/login/";
    }

    @Override
    protected RequestBody createBody() {
        // toLoginJson replaces the default postContent body; a null result posts an empty body.
        RequestBody body = null;
        if (account != null) {
            JSONObject json = account.toLoginJson();
            if (json != null) {
                body = createRequestBody(json.toString());
            }
        }

        return body;
    }

    @Override
    protected Object parseBody(String body) {
        return parseJson(body);
    }
}
