/*
 * Posts a new account to users/ using the account's postContent as the body, and parses the reply
 * as generic JSON.
 */
package com.obnerex.patron.network.request;

import com.obnerex.patron.data.Account;

class SignUpRequest extends DataBodyRequest {

    SignUpRequest(Account account) {
        super(UFORequestType.ESignUp, account);
        setData(account);
    }

    @Override
    protected String getPath() {
        return "users/";
    }

    @Override
    protected Object parseBody(String body) {
        return parseJson(body);
    }
}
