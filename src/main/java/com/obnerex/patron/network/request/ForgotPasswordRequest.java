/*
 * Requests a password reset for an e-mail placed directly in the path; an empty address yields an
 * empty path and no URL, and the reply body is discarded.
 */
package com.obnerex.patron.network.request;

import android.text.TextUtils;

class ForgotPasswordRequest extends PagedRequest {

    private String email;

    ForgotPasswordRequest(String email) {
        super(UFORequestType.EResetPassword);
        this.email = email;
    }

    @Override
    protected String getPath() {
        return TextUtils.isEmpty(email) ? "" : "users/forgotpassword/" + email + "/";
    }

    @Override
    protected Object parseBody(String body) {
        return null;
    }
}
