// Stand-in for the Facebook SDK's AccessToken: the session of a signed-in user, carrying the profile it was issued for.
package com.facebook;

import org.json.JSONObject;

import java.util.Set;
import java.util.UUID;

public final class AccessToken {
    private final String token;
    private final JSONObject profile;
    private final Set<String> permissions;

    public AccessToken(JSONObject profile, Set<String> permissions) {
        this.token = UUID.randomUUID().toString();
        this.profile = profile;
        this.permissions = permissions;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return profile.optString("id");
    }

    JSONObject getProfile() {
        return profile;
    }
}
