/*
 * Caches one random UUID per install in a static field. On first use it reads the UUID from the
 * "installation" preferences file, or creates and saves one when none is stored.
 */
package com.obnerex.patron.ui.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * A random id made on first use and kept for the life of the install.
 */
public class InstallationId {

    private static final String PREFS_NAME = "installation";
    private static final String KEY_ID = "installation_id";

    private static String installationId = null;

    /**
     * synchronized, so two concurrent first calls cannot create two different ids.
     */
    public static synchronized String getInstallationId(Context context) {
        if (installationId == null) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            installationId = prefs.getString(KEY_ID, null);
            if (installationId == null) {
                installationId = UUID.randomUUID().toString();
                // apply writes in the background; the static cache still gives later calls the
                // same id before the write lands.
                prefs.edit().putString(KEY_ID, installationId).apply();
            }
        }
        return installationId;
    }
}
