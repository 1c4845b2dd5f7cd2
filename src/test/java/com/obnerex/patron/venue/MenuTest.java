/*
 * Tests a venue's menu on a signed-in home from VenueTestBase: prices and hidden items, item
 * details with modifier dialogs, the basket held by the BookingManager singleton, search,
 * favourites and pull to refresh. The helpers act as a user would: pick clicks rows in the latest
 * modifier dialog, press sends a raw touch, and addToBasket keeps drawing the add button until the
 * details screen finishes. Item details open as a separate activity, so the tests pause the home
 * controller before reading that screen and resume it afterwards, as on a real return. The basket
 * is read straight from BookingManager rather than from the UI.
 */
package com.obnerex.patron.venue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.obnerex.patron.R;
import com.obnerex.patron.helpers.BookingManager;
import com.obnerex.patron.ui.activities.UFODisplayActivity;
import com.obnerex.patron.ui.dialog.RequiredFieldDialog;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The menu, item details with modifiers, the basket. */
public class MenuTest extends VenueTestBase {

    /** Picks rows of the latest modifier dialog by name, then Done. */
    static void pick(String... names) {
        // Works on whichever dialog opened last, so it must be called right after tapping a
        // modifier group.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = (ListView) dialog.findViewById(R.id.dialog_item_list);
        for (String name : names) {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                android.view.View row = list.getAdapter().getView(i, null, list);
                // Every row whose first text starts with the name is clicked, so a prefix that
                // matches two rows selects both; getView with a null convertView builds a fresh
                // row for each index.
                if (rowTexts(row).get(0).startsWith(name)) {
                    list.performItemClick(row, i, 0);
                }
            }
        }
        // Done closes the dialog and applies the picks to the details screen.
        dialog.findViewById(R.id.text_done).performClick();
    }

    /** A finger on the add button. */
    static void press(View button) {
        // Sends down then up at (10, 10) through dispatchTouchEvent, so the button's touch
        // handling runs, which performClick would bypass.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    /** Presses add; the button reports the end of its slide on the next frame it draws, and the item's screen closes. */
    static void addToBasket(final Activity details) throws Exception {
        final View button = shown(details, R.id.btn_add_basket);
        press(button);
        // The bitmap is at least 1 x 1 because a button that has not been laid out can measure 0,
        // and Bitmap.createBitmap rejects zero sizes.
        final Canvas frame = new Canvas(Bitmap.createBitmap(Math.max(1, button.getWidth()), Math.max(1, button.getHeight()), Bitmap.Config.ARGB_8888));
        // Each poll draws the button once, supplying the frame on which it reports the end of its
        // slide, until the details activity finishes.
        waitUntil("back to the menu", () -> {
            button.draw(frame);
            return details.isFinishing();
        });
    }

    @Test
    public void itemWithModifiersGoesToTheBasketAndTheGuardClearsItForAnotherVenue() throws Exception {
        // Uses Harbour Cafe, whose menu depends on the time of day, then Noodle Bar to trigger the
        // guard for a basket from another venue.
        ActivityController<? extends Activity> controller = signedInHome();
        final Activity home = controller.get();
        openVenue(home, "Harbour Cafe");
        shown(home, R.id.btn_menu_mid).performClick();
        waitUntil("the food menu", () -> texts(home).contains("Croissant"));
        // The venue's Lua script at 4 pm: the croissant's afternoon price, the breakfast roll hidden.
        assertTrue(texts(home).contains("$3.00"));
        assertFalse(texts(home).contains("Breakfast Roll"));
        shown(home, R.id.layout_menu_right).performClick();
        waitUntil("the drinks", () -> texts(home).contains("Flat White"));

        tap(home, "Flat White");
        // Pausing home first matches a real launch, where the details screen covers it.
        controller.pause();
        Activity details = opened(home);
        assertTrue(texts(details).contains("$4.50"));
        tap(details, "Milk");
        pick("Oat milk", "Soy milk");   // at most one: the second replaces the first
        // Soy milk replaced oat milk, so the price is 4.50 + 0.60 = 5.10.
        assertTrue(texts(details).containsAll(Arrays.asList("Soy milk(+$0.60)", "$5.10")));
        assertFalse(texts(details).contains("Oat milk(+$0.70)"));
        tap(details, "Size");
        pick("Regular");                // the required size unpicked: adding asks for it
        // The size is still unpicked, so pressing add opens the RequiredFieldDialog and adds
        // nothing.
        press(shown(details, R.id.btn_add_basket));
        assertTrue(ShadowDialog.getLatestDialog() instanceof RequiredFieldDialog);
        ShadowDialog.getLatestDialog().dismiss();
        tap(details, "Size");
        pick("Large");
        // Raises the quantity to 2 before adding.
        shown(details, R.id.image_add).performClick();
        assertTrue(texts(details).contains("$11.80"));   // 2 x (4.50 + 0.60 + 0.80)
        addToBasket(details);
        controller.resume();
        waitUntil("the basket bar", () -> shown(home, R.id.layout_floating_add_to_cart) != null);
        // One line with quantity 2: both cups form a single line item.
        assertEquals(1, BookingManager.getInstance().getLineItemCount());
        assertEquals(2, BookingManager.getInstance().getLineItems().get(0).getQuantity());
        shown(home, R.id.layout_floating_add_to_cart).performClick();
        // Tapping the basket bar starts UFODisplayActivity for the order.
        Intent confirm = shadowOf(home).getNextStartedActivity();
        assertEquals(UFODisplayActivity.class.getName(), confirm.getComponent().getClassName());

        // Another venue's menu first asks to clear the basket.
        home.onBackPressed();
        // Together with the back press above, leaves the menu and the venue for the venue list.
        home.onBackPressed();
        waitUntil("the venue list", () -> shown(home, R.id.list_merchant) != null);
        openVenue(home, "Noodle Bar");
        shown(home, R.id.btn_menu_mid).performClick();
        // With the Harbour Cafe basket still full, opening another venue's menu shows the
        // clear-basket dialog instead of the menu; the positive button empties the basket.
        Dialog clear = ShadowDialog.getLatestDialog();
        assertTrue(clear.isShowing());
        ((android.support.v7.app.AlertDialog) clear).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the other venue's menu", () -> texts(home).contains("Tonkotsu Ramen"));
        assertEquals(0, BookingManager.getInstance().getLineItemCount());
    }

    /** Opens the venue's menu from the start and waits for the item. */
    static Activity menuOf(ActivityController<? extends Activity> controller, String venue, final String item) throws Exception {
        final Activity home = controller.get();
        openVenue(home, venue);
        shown(home, R.id.btn_menu_mid).performClick();
        // Waiting for a known item makes sure the menu has loaded before the caller goes on.
        waitUntil("the menu", () -> texts(home).contains(item));
        return home;
    }

    /** Chooses a section of the shown tab in the section picker, once it lists it. */
    static void section(Activity home, String name) throws Exception {
        shown(home, R.id.btn_show_categories).performClick();
        // The section picker is a popup window, so its list is reached through the application's
        // latest popup.
        final ListView list = (ListView) shadowOf(home.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.list_categories);
        // Rows show section names in upper case, so the name is upper-cased for both the wait and
        // the lookup.
        waitUntil(name + " in the picker", () -> rows(list).contains(name.toUpperCase()));
        list.performItemClick(null, rows(list).indexOf(name.toUpperCase()), 0);
    }

    @Test
    public void menuSearchOpensAResultAndAddingItClosesTheSearch() throws Exception {
        ActivityController<? extends Activity> controller = signedInHome();
        final Activity home = menuOf(controller, "Noodle Bar", "Gyoza (6)");
        // Opens the search; settle(600) gives the search field time to appear before text is
        // typed.
        shown(home, R.id.hint_zone).performClick();
        settle(600);
        ((EditText) shown(home, R.id.search_edit)).setText("GYO");
        final ListView results = (ListView) shown(home, R.id.list_search_results);
        // The results list a category header row and then the match, so index 1 below is the Gyoza
        // row.
        waitUntil("the result under its category", () -> rows(results).equals(Arrays.asList("NOODLES", "Gyoza (6)")));
        results.performItemClick(null, 1, 0);
        controller.pause();
        // The controller is needed here, not just the activity, so that the details screen can be
        // paused after adding.
        ActivityController<? extends Activity> details = openedController(home);
        addToBasket(details.get());
        details.pause();   // the item's screen tells the search it added an item
        controller.resume();
        waitUntil("the search closed", () -> shown(home, R.id.list_search_results) == null);
        assertEquals("Gyoza (6)", BookingManager.getInstance().getLineItems().get(0).getMenu().getName());
    }

    @Test
    public void favouriteItemIsListedUnderFavouritesInTheSectionPicker() throws Exception {
        ActivityController<? extends Activity> controller = signedInHome();
        final Activity home = menuOf(controller, "Noodle Bar", "Tonkotsu Ramen");
        tap(home, "Tonkotsu Ramen");
        controller.pause();
        Activity details = opened(home);
        final View favorite = shown(details, R.id.btn_favorite);
        favorite.performClick();
        // Waits because the button may become selected only after the request returns.
        waitUntil("a favourite", favorite::isSelected);
        details.onBackPressed();
        controller.resume();
        String favourites = app().getString(R.string.text_favorites);
        section(home, favourites);
        // Gyoza disappearing shows that the menu now lists only the favourites section.
        waitUntil("the favourites section", () -> !texts(home).contains("Gyoza (6)"));
        assertTrue(texts(home).contains("Tonkotsu Ramen"));
    }

    @Test
    public void menuReloadsOnPull() throws Exception {
        final Activity home = menuOf(signedInHome(), "Noodle Bar", "Tonkotsu Ramen");
        // Marks the request log so that servedSince only counts requests made after the pull.
        int served = backend.Backend.served.size();
        pull(shown(home, R.id.layout_swipe_refresh));
        // A reload fetches both the categories and the items of venue m2.
        waitUntil("the menu reloaded", () -> servedSince(served, "/m2/categories") && servedSince(served, "/m2/items"));
        waitUntil("the spinner stopped", () -> !((SwipeRefreshLayout) shown(home, R.id.layout_swipe_refresh)).isRefreshing());
        assertTrue(texts(home).contains("Tonkotsu Ramen"));
    }
}
