/*
 * Names the HTTP status codes the app distinguishes, plus two local failure codes, and maps each
 * to a localized description.
 */
package com.obnerex.patron.network.request;

import com.obnerex.patron.R;
import com.obnerex.patron.util.AppUtils;

public enum UFOHttpCode {
    EOk(200),
    EDealOk(204),
    EBadRequest(400),
    EForbidden(403),
    ENotFound(404),
    EInvalidation(422),
    EInternalServerError(500),
    /**
     * 0xFF01 (65281) and 0xFF02 (65282) lie outside the three-digit HTTP status range, so they
     * cannot collide with a status a server returns.
     */
    ERequestFailure(0x0FF01),
    ECannotConnectToServer(0x0FF02),
    ENone(0x0FFFF);

    private int code;

    UFOHttpCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Linear scan over values(); an unlisted status such as 401 yields ENone.
     */
    public static UFOHttpCode fromCode(int code) {
        for (UFOHttpCode val : UFOHttpCode.values()) {
            if (val.getCode() == code) return val;
        }

        return ENone;
    }

    @Override
    public String toString() {
        // Unlike in UFOErrorCode, the fallback here is an empty string: EDealOk, EInvalidation and
        // ENone have no case and describe as "".
        String description = "";
        int resId = 0;

        switch (this) {
            case EOk:
                resId = R.string.http_code_ok;
                break;
            case EForbidden:
                resId = R.string.http_code_forbidden;
                break;
            case EBadRequest:
                resId = R.string.http_code_bad_request;
                break;
            case ENotFound:
                resId = R.string.http_code_not_found;
                break;
            case EInternalServerError:
                resId = R.string.http_code_internal_server_error;
                break;
            case ERequestFailure:
                resId = R.string.error_code_request_failure;
                break;
            case ECannotConnectToServer:
                resId = R.string.toast_connection_cannot_connect_to_server_please_check_network_and_try_again;
                break;
            default:
                break;
        }

        if (0 != resId) {
            description = AppUtils.getStringById(resId);
        }

        return description;
    }
}
