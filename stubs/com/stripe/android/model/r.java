// Stand-in for Stripe's Token (obfuscated r): a(json) = parse a token JSON (null when it is not one), t() = the token id.
package com.stripe.android.model;

import org.json.JSONException;
import org.json.JSONObject;

public class r {
    private final String id;

    private r(String id) {
        this.id = id;
    }

    public static r a(String json) {
        if (json == null) {
            return null;
        }
        try {
            String id = new JSONObject(json).optString("id");
            return id.isEmpty() ? null : new r(id);
        } catch (JSONException e) {
            return null;
        }
    }

    public String t() {
        return id;
    }
}
