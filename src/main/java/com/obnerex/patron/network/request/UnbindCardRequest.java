/*
 * Sends the caller's JSON object as a PUT to the account's unbind_card endpoint and parses the
 * reply as generic JSON; a null body object makes build return null, since BodyRequest sends
 * nothing without a body.
 */
package com.obnerex.patron.network.request;

import com.obnerex.patron.data.Account;

import org.json.JSONObject;

public class UnbindCardRequest extends BodyRequest {

    private JSONObject body = null;
    private String userId = "";

    UnbindCardRequest(Account account, JSONObject body) {
        super(UFORequestType.EUnbindCard, null);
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
        return "users/" + userId + "/unbind_card/";
    }

    @Override
    protected Object parseBody(String body) {
        return parseJson(body);
    }
}
