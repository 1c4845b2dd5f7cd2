/*
 * Builds an HTTP DELETE request for a target data object and sends a body only when the target
 * supplies non-empty delete content. Subclasses pass the target, which may be null, to the
 * constructor. build gets a builder from the base, attaches the result of buildDeleteBody, and
 * returns null when no builder is available.
 */
package com.obnerex.patron.network.request;

import android.text.TextUtils;

import com.obnerex.patron.data.UFOData;

abstract class BaseDeleteRequest extends BaseRequest {
    protected UFOData target;

    BaseDeleteRequest(UFORequestType requestType, UFOData target) {
        super(requestType);
        this.target = target;
    }

    /**
     * Returns null when target is null or its deleteContent is null or empty, which makes build
     * fall back to a DELETE with no body.
     */
    protected okhttp3.RequestBody buildDeleteBody() {
        okhttp3.RequestBody body = null;

        if (target != null) {
            String content = target.deleteContent();
            if (!TextUtils.isEmpty(content))
                body = createRequestBody(content);
        }

        return body;
    }

    @Override
    public okhttp3.Request build() {
        okhttp3.Request request = null;
        okhttp3.Request.Builder builder = createBuilder(UFOBaseRequestType.EUFORequest);
        if (builder != null) {
            // set body
            okhttp3.RequestBody body = buildDeleteBody();
            if (body != null)
                builder.delete(body);
            else
                builder.delete();
            // build request
            request = builder.build();
        }

        return request;
    }
}
