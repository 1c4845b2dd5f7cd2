package com.obnerex.patron.facebook;

import com.facebook.FacebookException;

/**
 * Outcome of a Facebook login. onSuccess fires before the profile has been fetched.
 */
public interface FacebookLoginListener {
    void onSuccess();

    void onError(FacebookException error);

    void onCancel();
}
