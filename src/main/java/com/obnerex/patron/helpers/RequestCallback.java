/*
 * Receives a finished request's type, HTTP code and result object; RequestObservable calls it for
 * each registered callback still alive.
 */
package com.obnerex.patron.helpers;

import com.obnerex.patron.network.request.UFOHttpCode;
import com.obnerex.patron.network.request.UFORequestType;

public interface RequestCallback {
    void onRequestCompleted( UFORequestType type,  UFOHttpCode code, Object obj);
}
