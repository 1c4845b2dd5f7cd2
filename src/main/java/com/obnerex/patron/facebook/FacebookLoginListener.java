package com.obnerex.patron.facebook;

import com.facebook.FacebookException;

/**
 * Outcome of a Facebook login. onLoginStart fires before the profile has been fetched.
 */
public interface FacebookLoginListener {
    void onLoginStart();

    void onLoginError(FacebookException error);

    void onLoginCancel();
}
