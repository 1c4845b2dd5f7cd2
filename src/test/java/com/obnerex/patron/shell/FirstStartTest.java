package com.obnerex.patron.shell;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import com.obnerex.patron.PatronTestBase;
import com.obnerex.patron.R;
import com.obnerex.patron.broadcast.UFOBroadcastType;
import com.obnerex.patron.helpers.UFOPermissionHelpers;
import com.obnerex.patron.helpers.UFORealTimeHelper;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicInteger;

import backend.Backend;

import static com.obnerex.patron.shell.LiveUpdatesTest.passTime;
import static com.obnerex.patron.shell.LiveUpdatesTest.waitForRequest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's very first start (the loads, and the clock taken from the
 * first answer, happen once a JVM, so this class holds that one start): offline, then the network
 * comes, then the location permission; the app runs on the server's clock and ticks each minute.
 */
public class FirstStartTest extends PatronTestBase {

    /** The server's clock, half a year from the device's: Wednesday 17 June 2026, 16:00:50 in San Francisco. */
    private static final long SERVER_NOW = 1781737250000L;

    /** Shadows PatronTestBase.startBackend: the stand-in's clock starts at SERVER_NOW. */
    @BeforeClass
    public static void startBackend() throws Exception {
        System.setProperty("backend.now", Long.toString(SERVER_NOW));
        PatronTestBase.startBackend();
    }

    private static final String CONFIG = "GET /api/v9/application/config";
    private static final String VENUES = "GET /api/v9/restaurants";

    @After
    public void closeHome() {
        new LiveUpdatesTest().closeHome();
    }

    /**
     * Offline: a toast and no loads; the network comes: the loads start; the start's location
     * request is granted: the fix comes and the venues near it are requested and listed. The app's
     * clock is the server's (the answers' Date), not the device's; the screens are told to update
     * each minute.
     */
    @Test
    public void firstStartLoadsOnceOnlineVenuesForTheGrantedLocationOnTheServersClock() throws Exception {
        AtomicInteger ticks = new AtomicInteger();
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ticks.incrementAndGet();
            }
        }, new IntentFilter(UFOBroadcastType.EUpdateUI.toString()));
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        LocationManager locations = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        LiveUpdatesTest.running = launch();
        Activity home = LiveUpdatesTest.running.get();
        assertEquals(app().getString(R.string.toast_connection_cannot_connect_to_server_please_check_network_and_try_again),
                ShadowToast.getTextOfLatestToast());
        settle(500);
        assertFalse(Backend.served.contains(CONFIG));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitForRequest(0, CONFIG);
        settle(500);
        assertFalse(Backend.served.contains(VENUES));

        ShadowActivity.IntentForResult prompt;
        do {
            prompt = shadowOf(home).getNextStartedActivityForResult();
        } while (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(prompt.intent.getAction()));
        assertEquals(UFOPermissionHelpers.PermissionRequestType.ELocation.getValue(), prompt.requestCode);
        String[] asked = prompt.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(37.7793);
        here.setLongitude(-122.4193);
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(here);
        int[] granted = new int[asked.length];
        home.onRequestPermissionsResult(prompt.requestCode, asked, granted);

        waitForRequest(0, VENUES);
        waitUntil("the venues near the fix", () -> shownTexts(home.getWindow().getDecorView()).contains("Green Bowl"));

        assertTrue(Math.abs(UFORealTimeHelper.getInstance().getCurrentTimeMillis() - SERVER_NOW) < 10 * 60 * 1000);
        passTime(61000);
        int first = ticks.get();
        assertTrue(first >= 1);
        passTime(60000);
        assertEquals(first + 1, ticks.get());
    }
}
