/*
 * Tests whole-app behavior that a launched home screen shows against the local Backend: the
 * force-upgrade answer and its store link, the storage permission and the folders it decides, and
 * re-reading the country list after a locale change. Each test keeps its launched controller in
 * LiveUpdatesTest.running so the shared teardown can close it.
 */
package com.obnerex.patron.shell;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;

import com.obnerex.patron.PatronTestBase;
import com.obnerex.patron.R;
import com.obnerex.patron.helpers.StorageHelper;
import com.obnerex.patron.helpers.UFOPermissionHelpers;
import com.obnerex.patron.util.AppUtils;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Server answers that reach every screen (force upgrade; an expired session: StaleSessionTest), permissions and storage folders, and the locale change. */
public class AppWideTest extends PatronTestBase {

    /**
     * Runs after each test: clears the unsupported version first so later tests get normal
     * answers, then closes the home kept in LiveUpdatesTest.running.
     */
    @After
    public void closeHome() {
        Backend.unsupportedVersion = null;
        new LiveUpdatesTest().closeHome();
    }

    /** A version the server no longer serves: the venue list's request gets EForceUpgrade, the upgrade dialog, and its button opens the store. */
    @Test
    public void forceUpgradeAsksToUpgradeAndOpensTheStore() throws Exception {
        // Marks this build's own version name, prefixed with "android-", as no longer served, so
        // the venue list request gets the force-upgrade answer.
        Backend.unsupportedVersion = "android-" + AppUtils.getVersionName();
        giveLocation(37.7793, -122.4193);
        LiveUpdatesTest.running = launch();
        Activity home = LiveUpdatesTest.running.get();
        // The null check comes first because polling can start before any dialog exists; the title
        // check tells the upgrade dialog from any other dialog.
        waitUntil("the upgrade dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && app().getString(R.string.alert_title_an_upgrade_is_required)
                .equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        // Shows that the dialog came from the venue request's answer.
        assertTrue(Backend.served.contains("GET /api/v9/restaurants"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(100);
        Intent store;
        // Skips other started screens until a view intent is found; if the queue runs out, store
        // is null and getAction fails the test.
        do {
            store = shadowOf(home).getNextStartedActivity();
        } while (!Intent.ACTION_VIEW.equals(store.getAction()));
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.obnerex.patron"), store.getData());   // no store app here
    }

    /**
     * The start asks for storage; a denial the system may explain is asked again, a final one
     * leaves only the response cache; once granted, the next start makes the app's folders.
     */
    @Test
    public void storageFoldersFollowThePermission() throws Exception {
        // With no location provider on, the last permission request at start is expected to be the
        // storage one checked below.
        LocationManager locations = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        LiveUpdatesTest.running = launch();
        Activity home = LiveUpdatesTest.running.get();
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        assertEquals(UFOPermissionHelpers.PermissionRequestType.ERWFile.getValue(), asked.requestCode);
        // The whole ALL_PERMISSIONS set is asked in its own order, under the ERWFile request code.
        assertEquals(Arrays.asList(UFOPermissionHelpers.ALL_PERMISSIONS), Arrays.asList(asked.requestedPermissions));

        String write = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(write, true);
        // -1 is PackageManager.PERMISSION_DENIED; with the rationale on, the app asks again for
        // write alone.
        home.onRequestPermissionsResult(asked.requestCode, new String[]{write}, new int[]{-1});
        assertEquals(Arrays.asList(write), Arrays.asList(shadowOf(home).getLastRequestedPermission().requestedPermissions));
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(write, false);
        // The same denial with the rationale off counts as final: the cache path falls back to
        // "response" under the app's cache directory, and that folder is made.
        home.onRequestPermissionsResult(asked.requestCode, new String[]{write}, new int[]{-1});
        assertEquals(new File(app().getCacheDir(), "response").getPath(), StorageHelper.getInstance().getCachePath());
        assertTrue(new File(StorageHelper.getInstance().getCachePath()).isDirectory());
        // Closed so the next launch is a fresh start that reads the new grant.
        closeHome();

        // Granted on the application, before the launch, so the start finds the permission already
        // held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(UFOPermissionHelpers.STORAGE_PERMISSIONS);
        LiveUpdatesTest.running = launch();
        File root = new File(Environment.getExternalStorageDirectory(), "Patron");
        for (String folder : new String[]{"media", "temp", "cache"}) {
            assertTrue(folder, new File(root, folder).isDirectory());
        }
        // The media path is the "media" folder under the external "Patron" root checked above.
        assertEquals(new File(root, "media").getPath(), StorageHelper.getInstance().getMediaPath());
    }

    /** The system's locale change makes the country list (phone codes, names) be read again. */
    @Test
    public void aLocaleChangeRefreshesTheCountryList() throws Exception {
        LiveUpdatesTest.running = launch();
        List<?> countries = AppUtils.getCountryList(app());
        // A second call returns the same cached list instance.
        assertSame(countries, AppUtils.getCountryList(app()));
        app().sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        settle(100);
        // After the broadcast and a settle, a new list instance shows it was read again.
        assertNotSame(countries, AppUtils.getCountryList(app()));
    }
}
