/*
 * Fetches the loyalty records of the given user at users/{userId}/loyalties/ and parses them as a
 * list. There is no account fallback, so an empty userId yields an empty path.
 */
package com.obnerex.patron.network.request;

import android.text.TextUtils;

import com.obnerex.patron.data.UFODataType;

public class GetUserLoyaltiesRequest extends PagedRequest {
    private String userId;

    public GetUserLoyaltiesRequest(String userId) {
        super(UFORequestType.EGetUserLoyalties);
        this.userId = userId;
    }

    @Override
    protected String getPath() {
        String path = "";
        if (!TextUtils.isEmpty(userId)) {
            path = "users/" + userId + "/loyalties/";
        }
        return path;
    }

    @Override
    protected Object parseBody(String body) {
        return parseDataList(UFODataType.ELoyalty, body);
    }
}
