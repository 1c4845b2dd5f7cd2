/*
 * Fetches the application configuration from a fixed path and parses it as a config object; it
 * takes no parameters and no data.
 */
package com.obnerex.patron.network.request;

import com.obnerex.patron.data.UFODataType;

class GetConfigRequest extends PagedRequest {
    GetConfigRequest() {
        super(UFORequestType.EConfig);
    }

    @Override
    protected String getPath() {
        return "application/config/";
    }

    @Override
    protected Object parseBody(String body) {
        return parseData(UFODataType.EConfig, body);
    }
}
