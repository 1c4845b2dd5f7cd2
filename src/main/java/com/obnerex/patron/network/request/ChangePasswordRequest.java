/*
 * Sends a user's old and new password as a JSON body to a per-user password path and parses the
 * reply as generic JSON. The constructor copies the user's id once, so later changes to the
 * account object do not alter the path.
 */
package com.obnerex.patron.network.request;

import android.text.TextUtils;

import com.obnerex.patron.data.Account;

import org.json.JSONException;
import org.json.JSONObject;

class ChangePasswordRequest extends BodyRequest {
    private Account user;
    private String userId;
    private String oldPassword;
    private String newPassword;

    ChangePasswordRequest(Account user, String oldPassword, String newPassword) {
        // The base gets null data here; the user is attached afterwards through setData, even when
        // it is null.
        super(UFORequestType.EChangePassword, null);

        if (user != null) {
            this.user = user;
            this.userId = this.user.getId();
        }

        this.oldPassword = oldPassword;
        this.newPassword = newPassword;
        setData(user);
    }

    @Override
    protected String getPath() {
        // For user id "42" this gives "users/42/password/"; a null user or an empty id gives "".
        return TextUtils.isEmpty(userId) ? "" : "users/" + userId + "/password/";
    }

    @Override
    protected JSONObject getJsonBody() {
        JSONObject jsonObject = null;

        // With no user the body is null whatever the passwords are; a null password leaves its key
        // out, because put with a null value removes the mapping.
        if (user != null) {
            try {
                jsonObject = new JSONObject();
                jsonObject.put("oldpassword", oldPassword);
                jsonObject.put("password", newPassword);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return jsonObject;
    }

    @Override
    protected Object parseBody(String body) {
        return parseJson(body);
    }
}
