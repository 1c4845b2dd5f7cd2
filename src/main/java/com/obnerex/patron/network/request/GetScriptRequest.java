/*
 * Fetches a named script of a merchant at restaurants/{merchantId}/scripts/{name}, with no
 * trailing slash, and parses it as one script.
 */
package com.obnerex.patron.network.request;

import android.text.TextUtils;

import com.obnerex.patron.data.UFOData;
import com.obnerex.patron.data.UFODataType;

public class GetScriptRequest extends PagedRequest {
    private String merchantId;
    private String scriptName;

    public GetScriptRequest(UFOData merchant, String name) {
        super(UFORequestType.EGetScript);
        scriptName = name;

        // setData runs before the null check, so a null merchant is stored as the data too;
        // merchantId then stays null and getPath returns an empty string.
        setData(merchant);
        if (null != merchant) {
            merchantId = merchant.getId();
        }
    }

    @Override
    protected String getPath() {
        String path = "";
        if (!TextUtils.isEmpty(merchantId) && !TextUtils.isEmpty(scriptName)) {
            path = "restaurants/" + merchantId + "/scripts/" + scriptName;
        }
        return path;
    }

    @Override
    protected Object parseBody(String body) {
        return parseData(UFODataType.EScript, body);
    }
}
