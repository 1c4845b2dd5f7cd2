/*
 * Sends the caller's JSON object as a PUT to users/<account id>/ and parses the reply as generic
 * JSON. The account is kept as the data echoed in ResponseResult, and a null body makes build
 * return null.
 */
package com.obnerex.patron.network.request;

import com.obnerex.patron.data.Account;

import org.json.JSONObject;

class UpdateProfileRequest extends BodyRequest {

    private JSONObject body = null;
    private String userId = "";

    UpdateProfileRequest(Account account, JSONObject body) {
        super(UFORequestType.EUpdateProfile, null);
        if (account != null) {
            setData(account);
            userId = account.getId();
        }
        this.body = body;
    }

    @Override
    protected JSONObject getJsonBody() {
        return body;
    }

    @Override
    protected String getPath() {
        return "users/" + userId + "/";
    }

    @Override
    protected Object parseBody(String body) {
        return parseJson(body);
    }
}
