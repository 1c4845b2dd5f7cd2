/*
 * Targets users/verifytoken and returns the reply text unparsed as the result body.
 */
package com.obnerex.patron.network.request;

public class VerifyTokenRequest extends PagedRequest {

    private String token = "";

    public VerifyTokenRequest() {
        super(UFORequestType.EVerifyToken);
    }

    @Override
    protected String getPath() {
        return "users/verifytoken";
    }

    @Override
    protected Object parseBody(String body) {
        return body;
    }
}
