/*
 * Runs a Facebook login for a fragment and turns a successful one into an updated app account.
 * logIn clears any earlier session, asks for email and public profile, and registers this
 * singleton as the SDK callback, which then receives onSuccess, onCancel or onError. On success
 * the listener hears that login started, and a ProfileFetcher handed to App.execute issues a Graph
 * "me" request, copies id, name, email and a photo URL into the stored account, and passes it to
 * DataHelpers. Every outcome reaches the listener only while its weak reference still holds it.
 */
package com.obnerex.patron.facebook;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.obnerex.patron.App;
import com.obnerex.patron.data.Account;
import com.obnerex.patron.helpers.DataHelpers;
import com.obnerex.patron.util.AppPreferences;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;

public class FacebookLoginHelper implements FacebookCallback<LoginResult> {
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile FacebookLoginHelper instance = null;
    /**
     * Weak so the helper never keeps a screen alive; once the listener is collected, every
     * callback becomes a no-op.
     */
    private WeakReference<FacebookLoginListener> listener = null;

    private FacebookLoginHelper() {
    }

    public static FacebookLoginHelper getInstance() {
        if (instance == null) {
            synchronized (FacebookLoginHelper.class) {
                if (instance == null) {
                    instance = new FacebookLoginHelper();
                }
            }
        }
        return instance;
    }

    public void setListener(FacebookLoginListener listener) {
        this.listener = new WeakReference<>(listener);
    }

    /**
     * With a null fragment or CallbackManager nothing happens and no callback ever fires.
     */
    public void logIn(Fragment fragment, CallbackManager callbackManager) {
        if (fragment == null || callbackManager == null) {
            return;
        }
        // Logging out first makes every call start a fresh login rather than reuse a cached
        // session.
        LoginManager.getInstance().logOut();
        LoginManager.getInstance().logInWithReadPermissions(fragment, Arrays.asList("email", "public_profile"));
        LoginManager.getInstance().registerCallback(callbackManager, this);
    }

    @Override
    public void onSuccess(LoginResult loginResult) {
        // The profile is fetched only while a listener is alive; if it was collected, the login
        // succeeds but the account is never updated.
        if (listener != null && listener.get() != null) {
            listener.get().onLoginStart();
            App.execute(new ProfileFetcher(loginResult));
        }
    }

    @Override
    public void onCancel() {
        if (listener != null && listener.get() != null) {
            listener.get().onLoginCancel();
        }
    }

    @Override
    public void onError(FacebookException error) {
        if (listener != null && listener.get() != null) {
            listener.get().onLoginError(error);
        }
    }

    /**
     * Loads the Facebook profile of the logged-in user and stores it in the account.
     */
    private class ProfileFetcher implements Runnable {
        private LoginResult loginResult;

        ProfileFetcher(LoginResult loginResult) {
            this.loginResult = loginResult;
        }

        @Override
        public void run() {
            GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                @Override
                public void onCompleted(JSONObject object, GraphResponse response) {
                    Account account = AppPreferences.getInstance().getAccount();
                    if (account == null) {
                        account = new Account();
                    }
                    // optString yields an empty string for a missing field, so the photo is set
                    // only when an id came back, while name, id and email are overwritten either
                    // way.
                    String id = object.optString("id");
                    if (!TextUtils.isEmpty(id)) {
                        account.setPhoto(String.format(Locale.US, "%s/%s/%s", "https://graph.facebook.com", id,
                                "picture?type=normal"));
                    }
                    account.setName(object.optString("name"));
                    account.setFacebookId(id);
                    account.setEmail(object.optString("email"));
                    // The account is saved to preferences before DataHelpers receives it.
                    AppPreferences.getInstance().setAccount(account);
                    DataHelpers.getInstance().signInWithFacebook(account);
                }
            });
            Bundle params = new Bundle();
            // Limits the response to the three fields read in onCompleted.
            params.putString("fields", "id, name, email");
            request.setParameters(params);
            request.executeAsync();
        }
    }
}
