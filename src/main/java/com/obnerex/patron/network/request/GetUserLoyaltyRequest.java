/*
 * Fetches one loyalty record of a user at users/{userId}/loyalties/{loyaltyId}, without a trailing
 * slash, and parses it as a single loyalty.
 */
package com.obnerex.patron.network.request;

import android.text.TextUtils;

import com.obnerex.patron.data.UFODataType;

public class GetUserLoyaltyRequest extends PagedRequest {
    private String loyaltyId = "";
    private String userId = "";

    /**
     * Both ids are taken as given; a null or empty one makes getPath return an empty string.
     */
    public GetUserLoyaltyRequest(String userId, String loyaltyId) {
        super(UFORequestType.EGetUserLoyalty);
        this.loyaltyId = loyaltyId;
        this.userId = userId;
    }

    @Override
    protected String getPath() {
        String path = "";
        if (!TextUtils.isEmpty(loyaltyId) && !TextUtils.isEmpty(userId)) {
            path = "users/" + userId + "/loyalties/" + loyaltyId;
        }
        return path;
    }

    @Override
    protected Object parseBody(String body) {
        return parseData(UFODataType.ELoyalty, body);
    }
}
