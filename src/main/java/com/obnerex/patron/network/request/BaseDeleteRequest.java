package com.obnerex.patron.network.request;

import android.text.TextUtils;

import com.obnerex.patron.data.UFOData;

/**
 * Base for requests whose body is the target's deleteContent, if there is any.
 */
abstract class BaseDeleteRequest extends BaseRequest {
    protected UFOData target;

    BaseDeleteRequest(UFORequestType requestType, UFOData target) {
        super(requestType);
        this.target = target;
    }

    protected okhttp3.v buildDeleteBody() {
        okhttp3.v body = null;

        if (target != null) {
            String content = target.deleteContent();
            // Empty content is treated like a missing target, so no body is set.
            if (!TextUtils.isEmpty(content))
                body = createRequestBody(content);
        }

        return body;
    }

    @Override
    public okhttp3.u build() {
        okhttp3.u request = null;
        okhttp3.u.a_2 builder = createBuilder(UFOBaseRequestType.EUFORequest);
        // Null when createBuilder yields no builder.
        if (builder != null) {
            // set body
            okhttp3.v body = buildDeleteBody();
            if (body != null)
                builder.b(body);
            // build request
            builder.b();
            request = builder.c();
        }

        return request;
    }
}
