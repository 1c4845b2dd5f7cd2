// Stand-in for the Facebook SDK's LoginManager: signs in the profile set in the system property patron.facebook.profile (a JSON object); without one the login is cancelled.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class LoginManager {
    /** Request code of the login screen, as the real SDK uses it. */
    private static final int REQUEST_CODE = 0xface;
    private static final String PROFILE_PROPERTY = "patron.facebook.profile";
    private static final String EXTRA_PROFILE = "com.facebook.login.profile";

    private static LoginManager instance;

    private AccessToken currentAccessToken;
    private Set<String> requestedPermissions = new HashSet<>();

    LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /**
     * Only the token held here is dropped, whereas the SDK's logOut also clears the app-wide
     * current access token and profile.
     */
    public void logOut() {
        currentAccessToken = null;
    }

    /**
     * Stands in for the login screen: its result reaches the fragment's onActivityResult on the
     * main thread, which hands it on to the CallbackManager.
     */
    public void logInWithReadPermissions(final Fragment fragment, Collection<String> permissions) {
        requestedPermissions = new HashSet<>(permissions);
        final String profile = System.getProperty(PROFILE_PROPERTY);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!fragment.isAdded()) {
                    return;
                }
                if (profile == null || profile.isEmpty()) {
                    fragment.onActivityResult(REQUEST_CODE, Activity.RESULT_CANCELED, null);
                } else {
                    fragment.onActivityResult(REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra(EXTRA_PROFILE, profile));
                }
            }
        });
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                onLoginResult(resultCode, data, callback);
                return true;
            }
        });
    }

    private void onLoginResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        if (resultCode != Activity.RESULT_OK || data == null || !data.hasExtra(EXTRA_PROFILE)) {
            callback.onCancel();
            return;
        }
        try {
            // Every requested permission goes into the token as granted and none can be declined,
            // unlike a real login, where the user may refuse some.
            currentAccessToken = new AccessToken(new JSONObject(data.getStringExtra(EXTRA_PROFILE)), requestedPermissions);
        } catch (JSONException e) {
            callback.onError(new FacebookException("Invalid profile: " + e.getMessage()));
            return;
        }
        callback.onSuccess(new LoginResult(currentAccessToken));
    }
}
