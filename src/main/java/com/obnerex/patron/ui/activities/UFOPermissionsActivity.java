/*
 * Checks Google Play Services availability whenever a subclass activity is created, and passes
 * runtime-permission results to a shared helper singleton. A user-recoverable error shows a dialog
 * once per process, because the flag that records it is static and shared by every instance.
 */
package com.obnerex.patron.ui.activities;

import android.os.Bundle;
import android.support.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.obnerex.patron.helpers.UFOPermissionHelpers;

/**
 * UFOPermissionsActivity includes common permissions and requests handlers among the whole application
 */
public abstract class UFOPermissionsActivity extends UFOBroadcastsActivity {

    /**
     * Whether the Google Play Services error dialog has been shown
     */
    private static boolean errorDialogShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Check Google service availability
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

        // Excluding SERVICE_VERSION_UPDATE_REQUIRED means an outdated services version shows no
        // dialog.
        if (resultCode != ConnectionResult.SUCCESS && resultCode != ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode) && !errorDialogShown) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, 1001).show();
                // Being static, this stops later activities in the same process from showing the
                // dialog again, even if the error persists.
                errorDialogShown = true;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Runs after super, so the helper sees every request code.
        UFOPermissionHelpers.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }
}
