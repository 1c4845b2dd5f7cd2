/*
 * Signs in with Facebook credentials: the user's Facebook JSON becomes the body, and the reply is
 * parsed as generic JSON.
 */
package com.obnerex.patron.network.request;

import com.obnerex.patron.data.Account;

import org.json.JSONObject;

class FacebookSignInRequest extends DataBodyRequest {
    private Account user;

    FacebookSignInRequest(Account user) {
        super(UFORequestType.EFBSignIn, user);
        setData(user);
        this.user = user;
    }

    @Override
    protected String getPath() {
        // A null user gives a null path rather than "".
        return user == null ? null : "users/login/facebook/";
    }

    @Override
    protected okhttp3.RequestBody createBody() {
        okhttp3.RequestBody body = null;
        // The body comes from user.toFacebookJson() instead of from the base; if the user or that
        // JSON is null, the body is null.
        if (user != null) {
            JSONObject bodyJson = user.toFacebookJson();
            if (bodyJson != null)
                body = createRequestBody(bodyJson.toString());
        }
        return body;
    }

    @Override
    protected Object parseBody(String body) {
        return parseJson(body);
    }
}
