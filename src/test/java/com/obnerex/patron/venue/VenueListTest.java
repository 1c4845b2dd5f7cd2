/*
 * Runs signed-out tests of the venue list at a fixed location. They cover grouping under a city
 * heading and sorting by distance, refresh and load-more requests, search by name and its cancel,
 * and the favourite button sending the user to a sign-in screen. Each test launches home and waits
 * for four rows, one heading and three venues, reading each row by its first text. The locale is
 * reset to US after every test because one test switches it to the UK to check distance units.
 */
package com.obnerex.patron.venue;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ListView;

import com.obnerex.patron.R;
import com.obnerex.patron.ui.activities.UFODisplayActivity;
import com.obnerex.patron.ui.merchant.UFOMerchantFragment;

import org.junit.After;
import org.junit.Test;

import java.util.Arrays;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The venue list (browse, refresh, search) signed out. */
public class VenueListTest extends VenueTestBase {

    /**
     * Runs after every test, because browsesNearbyVenuesGroupedAndByDistance leaves the default
     * locale at UK and the other tests expect miles.
     */
    @After
    public void usLocale() {
        Locale.setDefault(Locale.US);
    }

    @Test
    public void browsesNearbyVenuesGroupedAndByDistance() throws Exception {
        giveLocation(37.7793, -122.4193);
        Activity home = launch().get();
        final ListView list = (ListView) shown(home, R.id.list_merchant);
        // Four rows are expected: the city heading and the three venues.
        waitUntil("the venues", () -> rows(list).size() == 4);
        // DataHelpers hands the nearby venues over farthest first; the list sorts them by distance under "city, state".
        assertEquals(Arrays.asList("SAN FRANCISCO, CA", "Green Bowl", "Noodle Bar", "Harbour Cafe"), rows(list));
        assertEquals(Arrays.asList("Green Bowl", "Poke bowls and fresh juice.", "1.4 mi"), rowTexts(list.getAdapter().getView(1, null, list)));
        // The row is built afresh after the switch, so the unit is read under the UK locale. 1.4
        // mi is about 2.3 km, which is shown as 2 km.
        Locale.setDefault(Locale.UK);
        assertTrue(rowTexts(list.getAdapter().getView(1, null, list)).contains("2 km"));
    }

    @Test
    public void pullToRefreshReloadsAndPullUpLoadsNoMoreThanThereIs() throws Exception {
        giveLocation(37.7793, -122.4193);
        Activity home = launch().get();
        final ListView list = (ListView) shown(home, R.id.list_merchant);
        waitUntil("the venues", () -> rows(list).size() == 4);
        UFOMerchantFragment venues = fragment(home, UFOMerchantFragment.class);
        // Only requests served after this count are searched, so the launch's own load cannot
        // count as the reload.
        int served = backend.Backend.served.size();
        venues.onRefresh();
        waitUntil("a reload", () -> backend.Backend.served.subList(served, backend.Backend.served.size()).contains("GET /api/v9/restaurants"));
        waitUntil("the rebuilt list", () -> rows(list).size() == 4);
        // All three venues came in the first page, so pulling up at the bottom asks for nothing more.
        int before = backend.Backend.served.size();
        venues.onLoadMore();
        settle(300);
        // Load-more sent no request and added no footer.
        assertEquals(before, backend.Backend.served.size());
        assertEquals(0, list.getFooterViewsCount());
    }

    @Test
    public void searchesByNameAndCancelRestoresNearby() throws Exception {
        giveLocation(37.7793, -122.4193);
        Activity home = launch().get();
        final ListView list = (ListView) shown(home, R.id.list_merchant);
        waitUntil("the venues", () -> rows(list).size() == 4);
        // Tapping the hint zone opens the search field, and settling lets it appear before any
        // text is typed.
        shown(home, R.id.hint_zone).performClick();
        settle(600);
        ((EditText) shown(home, R.id.search_edit)).setText("noodle");
        // A search result keeps the city heading above the matching venues.
        waitUntil("the search result", () -> rows(list).equals(Arrays.asList("SAN FRANCISCO, CA", "Noodle Bar")));
        // The server answers a search in its own order; the list still shows it by distance.
        ((EditText) shown(home, R.id.search_edit)).setText("e");
        waitUntil("all three", () -> rows(list).equals(Arrays.asList("SAN FRANCISCO, CA", "Green Bowl", "Noodle Bar", "Harbour Cafe")));
        assertTrue(rowTexts(list.getAdapter().getView(1, null, list)).contains("1.4 mi"));
        ((EditText) shown(home, R.id.search_edit)).setText("bowl");
        waitUntil("the search result", () -> rows(list).equals(Arrays.asList("SAN FRANCISCO, CA", "Green Bowl")));
        // Cancel drops the search and brings back the nearby list of four rows.
        shown(home, R.id.btn_cancel).performClick();
        waitUntil("the nearby list", () -> rows(list).size() == 4);
    }

    @Test
    public void favouriteSignedOutOpensTheWelcomeScreen() throws Exception {
        giveLocation(37.7793, -122.4193);
        Activity home = launch().get();
        // The empty loop drains every intent started at launch, so the next one read is the one
        // the favourite tap starts.
        while (shadowOf(home).getNextStartedActivity() != null) {
            // the first run's Welcome screen and the location request
        }
        openVenue(home, "Noodle Bar");
        shown(home, R.id.btn_favorite).performClick();
        // The signed-out tap starts UFODisplayActivity and leaves the button unselected.
        assertEquals(UFODisplayActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertFalse(shown(home, R.id.btn_favorite).isSelected());
    }
}
