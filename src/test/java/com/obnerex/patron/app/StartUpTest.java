/*
 * Launches the app with a fixed location and checks the home activity's first state: the four tab
 * labels, tab 1 current, the drawer locked closed, and, once the start-up load finishes, the
 * backend's venues near that location.
 */
package com.obnerex.patron.app;

import android.app.Activity;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;

import com.obnerex.patron.PatronTestBase;
import com.obnerex.patron.R;
import com.obnerex.patron.ui.home.UFOHomeActivity;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartUpTest extends PatronTestBase {

    /** The launcher opens home, and the start-up load lists the backend's venues near the given location. */
    @Test
    public void startsToHomeListingNearbyVenues() throws Exception {
        giveLocation(37.7793, -122.4193);
        final Activity home = launch().get();

        assertTrue(home instanceof UFOHomeActivity);
        assertTrue(shownTexts(home.getWindow().getDecorView())
                .containsAll(Arrays.asList("Deals", "Merchants", "Favourite venues", "My Bills")));
        // Tab 1 is the tab home starts on.
        assertEquals(1, ((FragmentTabHost) home.findViewById(R.id.tab_host)).getCurrentTab());
        DrawerLayout drawer = (DrawerLayout) home.findViewById(R.id.layout_drawer);
        // At start-up the drawer is locked and cannot be opened.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(GravityCompat.START));

        // The venues arrive asynchronously, so the check waits instead of asserting at once.
        waitUntil("the seeded venues listed", () -> shownTexts(home.getWindow().getDecorView())
                .containsAll(Arrays.asList("Green Bowl", "Noodle Bar", "Harbour Cafe")));
    }
}
