/*
 * Adds paging query parameters and GET request building to the request hierarchy. Subclasses call
 * setPaging in their constructors. getCommonParams then picks the base parameters, a
 * page_number/page_size pair or a limit/offset pair, and marks later pages cacheable. Whether
 * setBaseRequestType was called decides which builder build requests.
 */
package com.obnerex.patron.network.request;

import java.util.Locale;

public abstract class PagedRequest extends BaseRequest {
    private int limit = 0;
    /**
     * A limit of 0 or an offset of -1 means no paging; these defaults stand until setPaging runs.
     */
    private int offset = -1;
    private UFOBaseRequestType requestType = null;

    PagedRequest(UFORequestType type) {
        super(type);
    }

    void setPaging(int limit, int offset) {
        this.limit = limit;
        this.offset = offset;
    }

    void setBaseRequestType(UFOBaseRequestType requestType) {
        this.requestType = requestType;
    }

    @Override
    protected String getCommonParams() {
        String params;
        if (0 == limit || -1 == offset) {
            params = super.getCommonParams();
        } else {
            // Page-number style: page 1 is not cached, but later pages are. For example, offset 2
            // with limit 20 gives &page_number=2&page_size=20, cacheable.
            if (null != requestType && requestType == UFOBaseRequestType.EHiccupRequest) {
                if (offset > 1) setCacheable(true);
                else setCacheable(false);
                params = String.format(Locale.US, "&page_number=%d&page_size=%d", offset, limit);
            } else {
                // Offset style: the first page at offset 0 is not cached. For example, limit 20
                // with offset 40 gives &limit=20&offset=40, cacheable.
                if (offset != 0) setCacheable(true);
                else setCacheable(false);
                params = String.format(Locale.US, "&limit=%d&offset=%d", limit, offset);
            }
        }

        return params;
    }

    @Override
    public okhttp3.Request build() {
        okhttp3.Request.Builder builder = null;
        // Any non-null type set through setBaseRequestType selects the EHiccupRequest builder.
        // getCommonParams, by contrast, uses page parameters only for EHiccupRequest itself.
        if (null != requestType) {
            builder = createBuilder(UFOBaseRequestType.EHiccupRequest);
        } else {
            builder = createBuilder(UFOBaseRequestType.EUFORequest);
        }

        okhttp3.Request request = null;
        // If createBuilder returns null, build returns null instead of a request.
        if (null != builder) {
            builder.get();
            request = builder.build();
        }
        return request;
    }
}
