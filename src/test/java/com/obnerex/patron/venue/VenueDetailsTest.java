/*
 * Runs signed-in checks on a venue's details screen, on the favourite and recent venues tab, and
 * on the nearby venue picker. Each test starts from signedInHome, which can reuse an account
 * signed in by an earlier test in the same JVM. Reloads are detected through
 * backend.Backend.served, a growing list of request lines: a test notes its size before an action
 * and searches only the entries added after it. The nearest-first test adds favourites on the
 * server and removes them in a finally, then signs in again so the app's loaded favourites match
 * the server once more.
 */
package com.obnerex.patron.venue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.obnerex.patron.R;
import com.obnerex.patron.data.Account;
import com.obnerex.patron.helpers.DataHelpers;
import com.obnerex.patron.ui.home.UFOHomeTabDisplayType;
import com.obnerex.patron.ui.dialog.LoyaltyDialog;
import com.obnerex.patron.ui.merchant.NearbyMerchantDialog;
import com.obnerex.patron.ui.merchant.UFOMerchantDetailsFragment;
import com.obnerex.patron.util.AppPreferences;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Signed in: details, favourites, loyalty, the favourite and recent venues tab, the nearby picker. */
public class VenueDetailsTest extends VenueTestBase {

    @Test
    public void detailsShowTheVenueDialAndReloadOnPull() throws Exception {
        Activity home = signedInHome().get();
        openVenue(home, "Harbour Cafe");
        List<String> shown = texts(home);
        for (String text : Arrays.asList("HARBOUR CAFE", "Coffee and pastries by the water.", "Wednesday", "7:00 AM - 6:00 PM",
                "Saturday", "8:00 AM - 8:00 PM", "1 Ferry Building, San Francisco, CA, USA", "+14155550111")) {
            // Each expected text must be among the shown texts, and the failure message lists all
            // of them.
            assertTrue(text + " not in " + shown, shown.contains(text));
        }
        // Opening the venue records its id, m1, among the recent merchants.
        assertTrue(AppPreferences.getInstance().getRecentMerchants().toString().contains("m1"));
        assertTrue(shown(home, R.id.btn_deal) != null);
        // The loyalty ring draws.
        View ring = shown(home, R.id.loyaltyView);
        // Lays out the ring at 200 by 200 and draws it onto an offscreen bitmap. The test passes
        // if drawing does not throw.
        ring.layout(0, 0, 200, 200);
        ring.draw(new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)));

        // The package manager is given an activity that resolves this dial intent, so a lookup for
        // a handler finds one. The phone tap must then start an intent with the same tel data.
        Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:+14155550111"));
        ResolveInfo dialler = new ResolveInfo();
        dialler.activityInfo = new ActivityInfo();
        dialler.activityInfo.packageName = "dialler";
        dialler.activityInfo.name = "Dialler";
        dialler.activityInfo.applicationInfo = new ApplicationInfo();
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(dial, dialler);
        shown(home, R.id.text_phone).performClick();
        assertEquals(dial.getData(), shadowOf(home).getNextStartedActivity().getData());

        // Only requests served after this count are searched, so the venue's first load cannot
        // satisfy the reload wait.
        int served = backend.Backend.served.size();
        fragment(home, UFOMerchantDetailsFragment.class).onRefresh();
        waitUntil("the venue reloaded", () -> backend.Backend.served.subList(served, backend.Backend.served.size())
                .contains("GET /api/v9/restaurants/m1"));
    }

    @Test
    public void overnightHoursJoinAcrossMidnight() throws Exception {
        Activity home = signedInHome().get();
        openVenue(home, "Noodle Bar");
        List<String> shown = texts(home);
        // The four texts from Friday on are two day names, each followed by its range joined
        // across midnight.
        int friday = shown.indexOf("Friday");
        // Friday 11:00-24:00 and Saturday 0:00-1:00 read as one range, and so on into Sunday.
        assertEquals(Arrays.asList("Friday", "11:00 AM - 1:00 AM", "Saturday", "11:00 AM - 1:00 AM"), shown.subList(friday, friday + 4));
        int sunday = shown.indexOf("Sunday");
        // Sunday's range ends at 9 PM with nothing carried over, and Monday follows it directly.
        assertEquals(Arrays.asList("Sunday", "12:00 PM - 9:00 PM", "Monday"), shown.subList(sunday, sunday + 3));
    }

    @Test
    public void favouriteVenueListedInTheFavouritesTabAndUnfavourite() throws Exception {
        Activity home = signedInHome().get();
        openVenue(home, "Green Bowl");
        final View favorite = shown(home, R.id.btn_favorite);
        favorite.performClick();
        // Waits until the button is both selected and enabled again after the tap.
        waitUntil("favourite", () -> favorite.isSelected() && favorite.isEnabled());

        ((ViewGroup) home.findViewById(android.R.id.tabs)).getChildAt(UFOHomeTabDisplayType.EMenu.ordinal()).performClick();
        final String favourites = app().getString(R.string.text_favorite_venues), recents = app().getString(R.string.text_recent_venues);
        waitUntil("the favourite and recent venues", () -> texts(home).contains(recents));
        List<String> shown = texts(home);
        // The last occurrence of the heading is used, so an earlier text equal to it is passed
        // over. The text right after it is the first favourite.
        assertEquals("Green Bowl", shown.get(shown.lastIndexOf(favourites) + 1));
        assertEquals("Green Bowl", shown.get(shown.indexOf(recents) + 1));
        ((ExpandableListView) shown(home, R.id.list_merchant)).performItemClick(null, 1, 0);
        waitUntil("the details from the favourites", () -> shown(home, R.id.btn_favorite) != null);
        final View again = shown(home, R.id.btn_favorite);
        assertTrue(again.isSelected());
        again.performClick();
        // A second tap clears the favourite, which is checked the same way, by selection and
        // enabled state.
        waitUntil("not favourite", () -> !again.isSelected() && again.isEnabled());
    }

    /** The favourite venues are listed nearest first, also after signing out and in again. */
    @Test
    public void favouriteVenuesAreListedNearestFirstAfterSigningInAgain() throws Exception {
        signedInHome();
        Account account = AppPreferences.getInstance().getAccount();
        String[] venues = {"m1", "m2"};   // Harbour Cafe, then the nearer Noodle Bar
        for (String venue : venues)
            backend("POST", "users/" + account.getId() + "/favorite_merchants", new JSONObject().put("merchant_id", venue), account.getToken());
        try {
            // Signing out and in again makes the app load the favourites from the server afresh.
            final Activity home = signedInAgain().get();
            ((ViewGroup) home.findViewById(android.R.id.tabs)).getChildAt(UFOHomeTabDisplayType.EMenu.ordinal()).performClick();
            waitUntil("the favourite venues", () -> favouriteNames(home).size() == 2);
            assertEquals(Arrays.asList("Noodle Bar", "Harbour Cafe"), favouriteNames(home));
        } finally {
            String token = AppPreferences.getInstance().getAccount().getToken();   // the sign-out ended the first session
            for (String venue : venues)
                backend("DELETE", "users/" + account.getId() + "/favorite_merchants/" + venue, null, token);
            // Signs in once more after the removals, so the app's loaded favourites match the
            // server for later tests in this JVM.
            signedInAgain();
        }
    }

    /** Signs out through the app's logout, then in again on the Welcome screen of a first run. */
    private static ActivityController<? extends Activity> signedInAgain() throws Exception {
        // After logout the stored account is null, so signedInHome skips its reuse branch.
        // Clearing the launched flag makes launch open the Welcome screen again, where
        // signedInHome signs in.
        DataHelpers.getInstance().logout(null);
        waitUntil("signed out", () -> AppPreferences.getInstance().getAccount() == null);
        AppPreferences.getInstance().setHasLaunched(false);
        return signedInHome();
    }

    /** The names the favourite and recent venues tab lists under Favourite venues, of the venues favoured here. */
    private static List<String> favouriteNames(Activity home) {
        List<String> shown = texts(home);
        // Keeps the texts after the last Favourite venues heading. retainAll then drops everything
        // except the two names, keeping their order and any repeats.
        shown = new ArrayList<>(shown.subList(shown.lastIndexOf(app().getString(R.string.text_favorite_venues)) + 1, shown.size()));
        shown.retainAll(Arrays.asList("Harbour Cafe", "Noodle Bar"));
        return shown;
    }

    @Test
    public void loyaltyRingOpensTheProgress() throws Exception {
        Activity home = signedInHome().get();
        openVenue(home, "Harbour Cafe");
        shown(home, R.id.btn_loyalty).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof LoyaltyDialog);
        assertTrue(dialog.isShowing());
        assertTrue(shownTexts(dialog.getWindow().getDecorView()).contains("$5 off for every $50 spent"));
    }

    @Test
    public void nearbyPickerOpensTheChosenVenue() throws Exception {
        ActivityController<? extends Activity> controller = signedInHome();
        // Pausing and resuming home brings up the nearby venue picker as the latest dialog.
        controller.pause().resume();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof NearbyMerchantDialog);
        ListView venues = (ListView) dialog.findViewById(R.id.list_merchant);
        List<String> names = rows(venues);
        assertTrue(names.toString(), names.containsAll(Arrays.asList("Green Bowl", "Noodle Bar", "Harbour Cafe")));
        // The row's index among the names is used as the click position.
        venues.performItemClick(null, names.indexOf("Noodle Bar"), 0);
        Activity home = controller.get();
        waitUntil("the chosen venue", () -> texts(home).contains("NOODLE BAR"));
        // Choosing a venue also closes the picker.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void favouriteVenuesTabReloadsOnPull() throws Exception {
        final Activity home = signedInHome().get();
        ((ViewGroup) home.findViewById(android.R.id.tabs)).getChildAt(UFOHomeTabDisplayType.EMenu.ordinal()).performClick();
        final String recents = app().getString(R.string.text_recent_venues);
        waitUntil("the favourite and recent venues", () -> texts(home).contains(recents));
        // A pull is checked by a favourites request served after this count, and then by the
        // spinner stopping.
        int served = backend.Backend.served.size();
        pull(shown(home, R.id.layout_swipe_refresh));
        waitUntil("the favourites reloaded", () -> servedSince(served, "/favorite_merchants"));
        // The spinner can stop only because pull tells it that its move has ended.
        waitUntil("the spinner stopped", () -> !((SwipeRefreshLayout) shown(home, R.id.layout_swipe_refresh)).isRefreshing());
    }
}
