/*
 * Parses a server error JSON into an error code and a message. Both start at ENone and an empty
 * message, so empty or unparseable input leaves those defaults.
 */
package com.obnerex.patron.network.request;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ErrorResponse {
    private UFOErrorCode errorCode;
    private String message;

    ErrorResponse(String jsonString) {
        this.errorCode = UFOErrorCode.ENone;
        this.message = "";

        try {
            if(!TextUtils.isEmpty(jsonString)) {
                JSONObject jsonObject = new JSONObject(jsonString);

                if (jsonObject.has("code"))
                    errorCode = UFOErrorCode.fromCode(jsonObject.getInt("code"));

                if (jsonObject.has("message"))
                    message = jsonObject.getString("message");

                // A "Message" in the first entry of an "Errors" array overrides the top-level
                // "message"; later entries are ignored.
                if (jsonObject.has("Errors")) {
                    JSONArray errors = jsonObject.getJSONArray("Errors");
                    if (errors.length() > 0) {
                        JSONObject errorJson = errors.getJSONObject(0);
                        if (errorJson.has("Message"))
                            message = errorJson.getString("Message");
                    }
                }
            }
        } catch(JSONException e) {
            // A parse failure partway through keeps the fields already read, for example a valid
            // code alongside a malformed Errors array.
            e.printStackTrace();
        }
    }

    public UFOErrorCode getErrorCode() {
        return errorCode;
    }
}
