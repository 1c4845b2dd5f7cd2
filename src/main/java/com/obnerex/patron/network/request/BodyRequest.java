/*
 * Base for requests sent with PUT: the URL and headers come from BaseRequest's main-API builder
 * and the body from getJsonBody, which subclasses override or which defaults to the data item's
 * putBody().
 */
package com.obnerex.patron.network.request;

import com.obnerex.patron.data.UFOData;

import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

abstract class BodyRequest extends BaseRequest {

    UFOData dataItem = null;

    BodyRequest(UFORequestType requestType, UFOData data) {
        super(requestType);
        this.dataItem = data;
    }

    @Override
    public Request build() {
        Request request = null;
        Request.Builder requestBuilder = createBuilder(UFOBaseRequestType.EUFORequest);
        if (requestBuilder != null) {
            RequestBody requestBody = createJsonBody();
            // Unlike DataBodyRequest, a missing body cancels the request: build returns null
            // rather than sending an empty PUT.
            if (requestBody != null) {
                requestBuilder.put(requestBody);
                request = requestBuilder.build();
            }
        }

        return request;
    }

    protected JSONObject getJsonBody() {
        if (dataItem != null) {
            return dataItem.putBody();
        }
        return null;
    }

    protected RequestBody createJsonBody() {
        JSONObject json = getJsonBody();
        if (json != null) {
            return createRequestBody(json.toString());
        }
        return null;
    }
}
