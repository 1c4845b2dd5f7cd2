/*
 * Base for requests sent with POST: build asks BaseRequest for a builder, then fills the body from
 * createBody, which subclasses override or which defaults to the constructor's data item's
 * postContent(). This dataItem is separate from the value given to setData, so a subclass that
 * passes null here but calls setData still posts an empty body.
 */
package com.obnerex.patron.network.request;

import android.text.TextUtils;

import com.obnerex.patron.data.UFOData;

import okhttp3.Request;
import okhttp3.RequestBody;

abstract class DataBodyRequest extends BaseRequest {

    private UFOData dataItem = null;
    private UFOBaseRequestType hiccupType = null;

    DataBodyRequest(UFORequestType requestType, UFOData data) {
        super(requestType);
        this.dataItem = data;
    }

    @Override
    public Request build() {
        Request request = null;
        Request.Builder requestBuilder = null;

        // A non-null hiccupType selects the deals base and Authorization header; null keeps the
        // main API.
        if (hiccupType != null) {
            requestBuilder = createBuilder(UFOBaseRequestType.EHiccupRequest);
        } else {
            requestBuilder = createBuilder(UFOBaseRequestType.EUFORequest);
        }

        if (requestBuilder != null) {
            RequestBody requestBody = createBody();
            // OkHttp requires a body for POST, so an empty one is sent when there is nothing to
            // post.
            if (requestBody == null) {
                requestBody = createRequestBody("");
            }
            requestBuilder.post(requestBody);
            request = requestBuilder.build();
        }

        return request;
    }

    protected RequestBody createBody() {
        RequestBody result = null;
        if (dataItem != null) {
            String bodyContent = dataItem.postContent();
            if (!TextUtils.isEmpty(bodyContent)) {
                result = createRequestBody(bodyContent);
            }
        }
        return result;
    }
}
