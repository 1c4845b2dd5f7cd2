/*
 * Looks up an account by email address through a path built from that address and parses the reply
 * as a single account object.
 */
package com.obnerex.patron.network.request;

import android.net.Uri;
import android.text.TextUtils;

import com.obnerex.patron.data.Account;
import com.obnerex.patron.data.UFODataType;

class CheckEmailRequest extends PagedRequest {
    private String email;

    CheckEmailRequest(Account user, String email) {
        super(UFORequestType.ECheckEmail);
        this.email = email;
        setData(user);
    }

    @Override
    protected String getPath() {
        return TextUtils.isEmpty(email) ? "" : "users/emails/" + Uri.encode(email, "@") + "/";
    }

    @Override
    protected Object parseBody(String body) {
        return parseData(UFODataType.EAccount, body);
    }
}
