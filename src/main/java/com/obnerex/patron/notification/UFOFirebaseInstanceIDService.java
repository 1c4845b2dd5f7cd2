/*
 * Keeps push registration current: each time Firebase issues a new instance ID token, the token is
 * logged and passed to DataHelpers to register, so pushes target the latest token.
 */
package com.obnerex.patron.notification;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.obnerex.patron.helpers.DataHelpers;
import com.obnerex.patron.util.Logger;

public class UFOFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static String TAG = "InstanceIDService";

    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Logger.log(TAG, "Refreshed token: " + refreshedToken);

        DataHelpers.getInstance().registerPushToken(refreshedToken);
    }

}
