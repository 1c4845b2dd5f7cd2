/*
 * Checks that, with location turned off, the empty venue list's settings button opens the system
 * location settings. The test disables location through the Robolectric shadow, launches home,
 * lets it settle, taps the button, then reads started intents until one carries the
 * location-settings action.
 */
package com.obnerex.patron.venue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.obnerex.patron.R;

import org.junit.Test;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Without a location, the empty venue list offers the location settings. */
public class NoLocationTest extends VenueTestBase {

    @Test
    public void emptyListOpensTheLocationSettings() throws Exception {
        LocationManager locations = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // The master switch and both providers are all cleared, so no provider reports as enabled.
        shadowOf(locations).setLocationEnabled(false);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        Activity home = launch().get();
        settle(500);
        shown(home, R.id.btn_setting).performClick();
        Intent started;
        // Any earlier starts are skipped. Running out of intents fails on the message rather than
        // dereferencing a null in the loop test.
        do {
            started = shadowOf(home).getNextStartedActivity();
            assertNotNull("the location settings were not opened", started);
        } while (!Settings.ACTION_LOCATION_SOURCE_SETTINGS.equals(started.getAction()));
    }
}
