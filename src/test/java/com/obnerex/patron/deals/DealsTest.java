/*
 * Drives the deals features through the home activity after signing in on its welcome screen: the
 * deals tab, My deals, a venue's deal pager, sharing, the discount script and live socket
 * messages. Results are checked in the app's DataHelpers, ScriptHelper and UFORealTimeHelper
 * singletons and in backend.Backend's log of served requests. Views are located with shown, which
 * walks the decor view and skips any subtree that is not shown, so views of hidden tabs never
 * match. Rows are read by inflating adapter views. The static row and view helpers are also called
 * by the other deals tests.
 */
package com.obnerex.patron.deals;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.obnerex.patron.PatronTestBase;
import com.obnerex.patron.R;
import com.obnerex.patron.data.ClaimedDeal;
import com.obnerex.patron.data.UFODeal;
import com.obnerex.patron.data.UFOOrder;
import com.obnerex.patron.helpers.DataHelpers;
import com.obnerex.patron.helpers.ScriptHelper;
import com.obnerex.patron.helpers.UFORealTimeHelper;
import com.obnerex.patron.util.AppPreferences;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Deals, signed in as the seeded account, from the launcher against the stand-in backend. */
public class DealsTest extends PatronTestBase {

    /**
     * Set by signedInHome, directly or through dealsTab; every helper that reads it needs that
     * call first.
     */
    private Activity home;

    /** The app's singletons outlive a test: each test ends signed out, through the app's own logout. */
    @After
    public void signOut() throws Exception {
        // Skipped when a test failed before signing in, so logout only runs with an account
        // present.
        if (AppPreferences.getInstance().getAccount() != null) {
            DataHelpers.getInstance().logout(null);
            // The account may be cleared after logout returns, so the wait makes sure the next
            // test starts signed out.
            waitUntil("signed out", () -> AppPreferences.getInstance().getAccount() == null);
        }
    }

    @Test
    public void dealsTabListsTheVenuesDealsAndAClaimOpensTheVenue() throws Exception {
        ListView list = dealsTab();
        // The three seeded titles, in the order the adapter returns them.
        assertEquals(Arrays.asList("$5 off over $30", "10% off over $20", "Free croissant"), rowTitles(list));

        Dialog dialog = tapRow(list, "$5 off over $30");
        // The claim dialog shows both the deal's title and its venue's name.
        assertTrue(shownTexts(dialog.getWindow().getDecorView()).containsAll(Arrays.asList("$5 off over $30", "Noodle Bar")));
        dialog.findViewById(R.id.layout_claim_deal).performClick();

        // Opening the venue is detected by its name in upper case anywhere in the home window.
        waitUntil("the venue opened", () -> shownTexts(home.getWindow().getDecorView()).contains("NOODLE BAR"));
        assertFalse(dialog.isShowing());
        ClaimedDeal voucher = DataHelpers.getInstance().getAvailableDeal("m2");
        assertEquals("d3", voucher.getDeal().getId());
        // served holds "METHOD path" strings, so this checks that the claim was posted to venue
        // m2's deal d3.
        assertTrue(backend.Backend.served.contains("POST /api/v9/restaurants/m2/deals/d3"));

        // rule: the voucher held hides its deal's claim button (one claimed deal in use per venue)
        home.onBackPressed();
        waitUntil("the deals again", () -> shown(home, R.id.list_deals) != null);
        Dialog again = tapRow((ListView) shown(home, R.id.list_deals), "$5 off over $30");
        // GONE, not just INVISIBLE, so the claim button takes no space in the dialog.
        assertEquals(View.GONE, again.findViewById(R.id.layout_claim_deal).getVisibility());
    }

    @Test
    public void aBookmarkedDealIsInMyDealsAndLeavesItWhenUnbookmarked() throws Exception {
        ListView list = dealsTab();
        // rowView returns the row as laid out, so the click reaches the listener that the adapter
        // wired.
        rowView(list, "10% off over $20").findViewById(R.id.text_bookmark_count).performClick();
        waitUntil("the bookmark counted", () -> "1".equals(((TextView) rowView(list, "10% off over $20")
                .findViewById(R.id.text_bookmark_count)).getText().toString()));

        shown(home, R.id.btn_my_deals).performClick();
        waitUntil("My deals listing it", () -> shown(home, R.id.list_my_deals) != null
                && rowTitles((ListView) shown(home, R.id.list_my_deals)).equals(Arrays.asList("10% off over $20")));

        Dialog dialog = tapRow((ListView) shown(home, R.id.list_my_deals), "10% off over $20");
        dialog.findViewById(R.id.btn_bookmark).performClick();
        // Unbookmarking from My deals both closes the dialog and shows the list's empty layout.
        waitUntil("the dialog closed and the list emptied", () -> !dialog.isShowing()
                && shown(home, R.id.layout_empty_my_deals) != null);
        assertFalse(DataHelpers.getInstance().isFavoriteDeal("d1"));
    }

    @Test
    public void aVenuesDealsArePagedWithDotsAndOneClaimedThere() throws Exception {
        signedInHome();
        ListView venues = (ListView) shown(home, R.id.list_merchant);
        tapRow(venues, "Harbour Cafe");
        waitUntil("the venue", () -> shown(home, R.id.btn_deal) != null);
        shown(home, R.id.btn_deal).performClick();
        // Taken right after the click, with no wait, as the dialog the deal button opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ViewPager pager = (ViewPager) dialog.findViewById(R.id.pager_deals);
        LinearLayout dots = (LinearLayout) dialog.findViewById(R.id.paging_indicator);
        // Venue m1 has two deals, giving two pages and one dot for each.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(2, dots.getChildCount());

        // The settle lets the second page be built. pageShowing finds pages by their text, not by
        // child index.
        pager.setCurrentItem(1);
        settle(200);
        View page = pageShowing(pager, "Free croissant");
        page.findViewById(R.id.layout_claim_deal).performClick();

        // Both conditions must hold: the claim is recorded for m1, and the claimed page hides its
        // button.
        waitUntil("the claimed deal's page without its claim button", () -> DataHelpers.getInstance().getAvailableDeal("m1") != null
                && pageShowing(pager, "Free croissant").findViewById(R.id.layout_claim_deal).getVisibility() == View.GONE);
        // Unlike a claim from the deals tab, which closes its dialog, a claim from the pager
        // leaves the dialog open.
        assertTrue(dialog.isShowing());
        // Only the claimed deal's page loses its claim button; the other deal stays claimable.
        assertEquals(View.VISIBLE, pageShowing(pager, "10% off over $20").findViewById(R.id.layout_claim_deal).getVisibility());
    }

    @Test
    public void aDealIsSharedWithItsImageThroughTwitterAndFacebook() throws Exception {
        // Registers both package names with the shadow package manager, so the app finds them
        // installed.
        for (String app : new String[]{"com.twitter.android", "com.facebook.katana"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = app;
            shadowOf(app().getPackageManager()).installPackage(info);
        }
        Dialog dialog = tapRow(dealsTab(), "10% off over $20");

        dialog.findViewById(R.id.btn_share_tw).performClick();
        // The one-element array lets the lambda store the intent it finds.
        final Intent[] tweet = new Intent[1];
        waitUntil("the tweet composer", () -> (tweet[0] = nextStarted(Intent.ACTION_SEND)) != null);
        assertEquals("Harbour Cafe - 10% off over $20", tweet[0].getStringExtra(Intent.EXTRA_TEXT));
        // EXTRA_STREAM is a Uri, and the file at its path must be non-empty, which shows the
        // deal's image was written out.
        assertTrue(new java.io.File(((android.net.Uri) tweet[0].getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);

        dialog.findViewById(R.id.btn_share_facebook).performClick();
        // This share is seen only through log lines tagged ShareDialog, and the first one must
        // report one photo.
        waitUntil("the Facebook share", () -> !ShadowLog.getLogsForTag("ShareDialog").isEmpty());
        assertTrue(ShadowLog.getLogsForTag("ShareDialog").get(0).msg.startsWith("shared 1 photo"));
    }

    /** Rule: the config's Lua script gives the discount: none under the minimum spend, a percentage up to its cap, an amount. */
    @Test
    public void theConfigsScriptComputesTheDealDiscount() throws Exception {
        signedInHome();
        UFODeal tenPercent = (UFODeal) DataHelpers.getInstance().getDealById("d1");   // 10% over $20, at most $5
        UFODeal fiveOff = (UFODeal) DataHelpers.getInstance().getDealById("d3");      // $5 over $30
        ScriptHelper script = ScriptHelper.getInstance();
        // Amounts are in cents. 1999 is under the 2000 minimum, so the discount is 0. At 2000, 10%
        // gives 200. At 9000, 10% would give 900, which is capped at 500.
        assertEquals(0, script.getDealDiscount(order(1999), tenPercent));
        assertEquals(200, script.getDealDiscount(order(2000), tenPercent));
        assertEquals(500, script.getDealDiscount(order(9000), tenPercent));
        // A fixed $5 deal with a $30 minimum gives 0 at 2999 and 500 at 3000.
        assertEquals(0, script.getDealDiscount(order(2999), fiveOff));
        assertEquals(500, script.getDealDiscount(order(3000), fiveOff));
    }

    /** A deal deleted at a venue the app hasn't loaded is passed over, and later socket messages still act. */
    @Test
    public void aLiveDeleteOfADealAtAnUnloadedVenueIsPassedOver() throws Exception {
        // Claims d3 at m2 first, so there is a held voucher that the later delete can drop.
        tapRow(dealsTab(), "$5 off over $30").findViewById(R.id.layout_claim_deal).performClick();
        waitUntil("claimed", () -> DataHelpers.getInstance().getAvailableDeal("m2") != null);
        // Waits for the socket request to appear in the log, then settles before pushing any
        // messages.
        waitUntil("the socket open", () -> backend.Backend.served.contains("GET /api/ws/v9/patronclient"));
        settle(300);
        // The first message names a venue and deal the app never loaded. The second message is
        // only handled if the first one did not stop message handling.
        backend.Backend.push(null, "{\"t\":\"de\",\"ut\":\"delete\",\"id\":\"d9\",\"merchant_id\":\"m9\"}");
        backend.Backend.push(null, "{\"t\":\"de\",\"ut\":\"delete\",\"id\":\"d3\",\"merchant_id\":\"m2\"}");
        // a deal deleted at a loaded venue empties the held vouchers (DataHelpers.clearDealIndex)
        waitUntil("the vouchers dropped", () -> DataHelpers.getInstance().getAvailableDeal("m2") == null);
    }

    /** Rule: a held voucher is offered while its deal's window is open, and dropped once the server's clock passes its end. */
    @Test
    public void aClaimedVoucherPastItsDealsEndIsNoLongerOffered() throws Exception {
        tapRow(dealsTab(), "$5 off over $30").findViewById(R.id.layout_claim_deal).performClick();
        waitUntil("claimed", () -> DataHelpers.getInstance().getAvailableDeal("m2") != null);
        UFODeal deal = DataHelpers.getInstance().getAvailableDeal("m2").getDeal();   // as the backend sent it: no end
        // End times are set relative to UFORealTimeHelper's time: one hour ahead, then one minute
        // behind.
        long now = UFORealTimeHelper.getInstance().getCurrentTimeMillis();
        // This changes the held deal object itself, and getAvailableDeal checks it again on each
        // call.
        deal.setEndTime(now + 3600000);
        assertEquals("d3", DataHelpers.getInstance().getAvailableDeal("m2").getDeal().getId());
        deal.setEndTime(now - 60000);
        assertEquals(null, DataHelpers.getInstance().getAvailableDeal("m2"));
        deal.setEndTime(0L);   // the deal object may be the venue's too, which later tests list
    }

    // ------------------------------------------------------------------ helpers

    private static UFOOrder order(long subTotal) {
        // Only the subtotal, in cents, is set, which is all the discount assertions vary.
        UFOOrder order = new UFOOrder();
        order.setSubTotal(subTotal);
        return order;
    }

    /** Starts the app and signs in through the Welcome screen it opens. */
    private void signedInHome() throws Exception {
        giveLocation(37.7793, -122.4193);
        home = launch().get();
        while (shadowOf(home).getNextStartedActivity() != null) ;   // the first run's Welcome, if any
        awaitTokenCheck();
        shown(home, R.id.btn_profile).performClick();   // signed out: the Welcome screen
        Intent next = shadowOf(home).getNextStartedActivity();
        // Builds whatever activity class the intent names, so the test does not depend on which
        // screen the profile button starts.
        Activity welcome = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class), next).setup().get();
        ((EditText) shown(welcome, R.id.edit_email)).setText(EMAIL);
        shown(welcome, R.id.btn_next).performClick();
        waitUntil("the password step", () -> shown(welcome, R.id.edit_password) != null);
        ((EditText) shown(welcome, R.id.edit_password)).setText(PASSWORD);
        shown(welcome, R.id.btn_next).performClick();
        // Sign-in counts as done once the welcome activity is finishing.
        waitUntil("signed in", welcome::isFinishing);
        // Waits for more than three venues to be listed, since the deal-holding venues are tapped
        // by name afterwards.
        waitUntil("the venues", () -> shown(home, R.id.list_merchant) != null
                && ((ListView) shown(home, R.id.list_merchant)).getAdapter().getCount() > 3);
    }

    /** Signed in, on the Deals tab with the three seeded deals listed. */
    private ListView dealsTab() throws Exception {
        signedInHome();
        ((TabHost) home.findViewById(R.id.tab_host)).setCurrentTab(0);
        // Waits for exactly three deals, so a partly loaded list does not match.
        waitUntil("the deals", () -> shown(home, R.id.list_deals) != null
                && ((ListView) shown(home, R.id.list_deals)).getAdapter().getCount() == 3);
        return (ListView) shown(home, R.id.list_deals);
    }

    private Intent nextStarted(String action) {
        Intent next;
        while ((next = shadowOf(home).getNextStartedActivity()) != null && !action.equals(next.getAction())) ;
        return next;
    }

    static List<String> rowTitles(ListView list) {
        List<String> titles = new java.util.ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView inflates a fresh row for each index, which is then read for its
            // text_deal_name view, so this helper is only for deal lists.
            titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.text_deal_name)).getText().toString());
        }
        return titles;
    }

    static View rowView(ListView list, String title) {
        int row = rowTitles(list).indexOf(title);
        // the row as the list shows it (the bookmark reports to the listener the adapter holds)
        return list.getAdapter().getView(row, list.getChildCount() > row ? list.getChildAt(row) : null, list);
    }

    /** Taps the row whose title (deal or venue name) reads title; returns the dialog it opened, if any. */
    static Dialog tapRow(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Matches any text in the row, hidden or not, and taps the first row that has it.
            if (shownOrNot(row).contains(title)) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                // Idling the main looper runs posted work before the latest dialog is read. If the
                // tap opened no dialog, this may be an older dialog or null.
                shadowOf(android.os.Looper.getMainLooper()).idle();
                return ShadowDialog.getLatestDialog();
            }
        }
        // Fails the test with the missing title in the message.
        throw new AssertionError("no row " + title);
    }

    private static List<String> shownOrNot(View view) {
        List<String> texts = new java.util.ArrayList<>();
        // EditText and Button are TextViews too, so their text is collected, depth-first and
        // regardless of visibility.
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(shownOrNot(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    private static View pageShowing(ViewPager pager, String title) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Returns the first attached page whose texts include the title.
            if (shownOrNot(pager.getChildAt(i)).contains(title)) return pager.getChildAt(i);
        }
        throw new AssertionError("no page " + title);
    }

    /** The shown view with this id (views of hidden screens are not shown), or null. */
    static View shown(Activity activity, int id) {
        return find(activity.getWindow().getDecorView(), id);
    }

    private static View find(View view, int id) {
        // isShown is false unless the view and all its ancestors are visible and attached to a
        // window, so one hidden ancestor cuts off its whole subtree.
        if (!view.isShown()) return null;
        if (view.getId() == id) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            // Depth-first: the first match in child order wins.
            View found = find(((ViewGroup) view).getChildAt(i), id);
            if (found != null) return found;
        }
        return null;
    }
}
