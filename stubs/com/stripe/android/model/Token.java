// Stand-in for Stripe's Token: fromString(json) parses a token JSON (null when it is not one), getId() = the token id.
package com.stripe.android.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Token {
    private final String id;

    private Token(String id) {
        this.id = id;
    }

    public static Token fromString(String json) {
        if (json == null) {
            return null;
        }
        try {
            String id = new JSONObject(json).optString("id");
            return id.isEmpty() ? null : new Token(id);
        } catch (JSONException e) {
            return null;
        }
    }

    public String getId() {
        return id;
    }
}
