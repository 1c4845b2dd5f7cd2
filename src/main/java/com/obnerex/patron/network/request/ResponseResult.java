/*
 * Bundle handed to a listener on success: the data object the request was built with, the parsed
 * body, and the boolean flag BaseRequest.parseResponse passes in.
 */
package com.obnerex.patron.network.request;

import com.obnerex.patron.data.UFOData;

public class ResponseResult {

    private Object body;
    private UFOData data;
    private boolean successful = false;

    ResponseResult(UFOData data, Object body, boolean successful) {
        this.data = data;
        this.body = body;
        this.successful = successful;
    }

    public UFOData getData() {
        return data;
    }

    public Object getBody() {
        return body;
    }

    public boolean isSuccessful() {
        return successful;
    }
}
