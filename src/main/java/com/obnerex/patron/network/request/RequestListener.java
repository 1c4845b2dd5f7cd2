/*
 * Callback for a finished request: the type sent, the mapped status code, and a result object or
 * null.
 */
package com.obnerex.patron.network.request;

public interface RequestListener {

    void onResponse(UFORequestType requestType, UFOHttpCode code, Object resultBody);
}
