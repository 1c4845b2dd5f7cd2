// Stand-in for the Facebook SDK's GraphRequest: the /me call answers with the signed-in profile held by the access token.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * The answer is delivered on the main thread. The "fields" parameter limits the
     * profile to the listed fields, as the Graph API does.
     */
    public void executeAsync() {
        final JSONObject object = accessToken == null ? null : select(accessToken.getProfile(), parameters.getString("fields"));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onCompleted(object, new GraphResponse(object));
                }
            }
        });
    }

    private static JSONObject select(JSONObject profile, String fields) {
        if (fields == null) {
            return profile;
        }
        JSONObject result = new JSONObject();
        try {
            for (String field : fields.split(",")) {
                String name = field.trim();
                if (profile.has(name)) {
                    result.put(name, profile.get(name));
                }
            }
        } catch (JSONException e) {
            return profile;
        }
        return result;
    }
}
