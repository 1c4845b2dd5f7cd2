/*
 * Places a full latte order through the basket and a card payment, which leaves one open bill. It
 * then checks two results of that bill. The drink appears under Recent orders, and a tap there
 * puts it back in the basket through the confirmation activity. Another venue's menu is blocked by
 * a dialog whose positive button leads to My Bills. The account, basket and bill live in app
 * singletons (AppPreferences, BookingManager), so each step sees the state the earlier steps left.
 */
package com.obnerex.patron.venue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.obnerex.patron.R;
import com.obnerex.patron.data.Account;
import com.obnerex.patron.data.CardPaymentData;
import com.obnerex.patron.helpers.BookingManager;
import com.obnerex.patron.helpers.DataHelpers;
import com.obnerex.patron.ui.activities.UFODisplayActivity;
import com.obnerex.patron.util.AppPreferences;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Reordering from Recent orders and the cross-venue guard's bills branch, after an order left an open bill (its own JVM: the bill stays). */
public class ReorderTest extends VenueTestBase {

    /**
     * Depth-first search that returns the first ListView at or under the view, in child order, or
     * null. The instanceof test sits in the loop condition, so a view that is not a group skips
     * the loop.
     */
    static ListView listIn(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = listIn(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void orderedDrinkReordersFromRecentAndAnotherVenueWaitsForTheBill() throws Exception {
        ActivityController<? extends Activity> controller = signedInHome();
        final Activity home = controller.get();
        final Account account = AppPreferences.getInstance().getAccount();
        // The card is bound directly through DataHelpers, so the payment dialog below has a row to
        // pick. The wait polls the stored account until that card type lists at least one card.
        DataHelpers.getInstance().bindCard(account, CardPaymentData.buildCardJson("payment_stripe", "4242424242424242", 12, 30, "123",
                "USA", "CA", "San Francisco", "94111"));   // as the card form saves one
        waitUntil("the card saved", () -> AppPreferences.getInstance().getAccount().getCardsByType("payment_stripe") != null
                && !AppPreferences.getInstance().getAccount().getCardsByType("payment_stripe").isEmpty());

        // An order of a latte at the table, left open.
        MenuTest.menuOf(controller, "Harbour Cafe", "Croissant");
        shown(home, R.id.layout_menu_right).performClick();
        waitUntil("the drinks", () -> texts(home).contains("Latte"));
        tap(home, "Latte");
        // Home is paused while the item screen is built and used, and resumed afterwards. The
        // basket bar is looked for only after the resume.
        controller.pause();
        MenuTest.addToBasket(opened(home));
        controller.resume();
        waitUntil("the basket bar", () -> shown(home, R.id.layout_floating_add_to_cart) != null);
        shown(home, R.id.layout_floating_add_to_cart).performClick();
        final Activity confirm = opened(home);
        ((EditText) shown(confirm, R.id.edit_no)).setText("7");
        shown(confirm, R.id.layout_confirm_order_credit_card).performClick();
        // The card picker is the latest dialog shown. Its first row is the card bound above, and
        // it is clicked with that row's own view.
        ListView cards = listIn(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        cards.performItemClick(cards.getAdapter().getView(0, null, cards), 0, 0);
        waitUntil("the order sent", () -> shownTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(app().getString(R.string.dialog_order_sent)));
        // Runs three seconds of delayed main-looper work after the sent message, before the basket
        // screen is expected to be finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitUntil("the basket screen closed", confirm::isFinishing);
        // Cycles home through pause and resume before the bills bar is looked for.
        controller.pause().resume();
        // With the basket empty, the bills bar counts the open bill (OrderTest opens My Bills from it).
        waitUntil("the bills bar", () -> shown(home, R.id.layout_floating_to_bills) != null);
        // The count is 1: the single bill this order left open.
        assertEquals("1", ((android.widget.TextView) shown(home, R.id.layout_floating_to_bills).findViewById(R.id.text_num)).getText().toString());

        // The latte is under Recent orders, and a tap there reorders it without its details.
        String recent = app().getString(R.string.text_recent_orders);
        MenuTest.section(home, recent);
        waitUntil("the recent section", () -> !texts(home).contains("Flat White"));
        // Clears earlier starts so that the next started activity checked below is the reorder's
        // confirmation.
        shadowOf(home).clearNextStartedActivities();
        ListView drinks = (ListView) shown(home, R.id.list_menu_category);
        assertEquals("Latte", rowTexts(drinks.getAdapter().getView(0, null, drinks)).get(0));
        // A null view is enough here. The click goes to position 0, which is the Latte row
        // asserted just above.
        drinks.performItemClick(null, 0, 0);
        waitUntil("the reorder's confirmation", () -> shadowOf(home).peekNextStartedActivity() != null);
        assertEquals(UFODisplayActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // The basket's first line item now holds the reordered latte.
        assertEquals("Latte", BookingManager.getInstance().getLineItems().get(0).getMenu().getName());

        // Another venue's menu waits for the open bill, and leads to My Bills.
        home.onBackPressed();
        home.onBackPressed();
        waitUntil("the venue list", () -> shown(home, R.id.list_merchant) != null);
        openVenue(home, "Noodle Bar");
        shown(home, R.id.btn_menu_mid).performClick();
        // Tapping the menu button at Noodle Bar shows the pending-bills alert, not the menu.
        Dialog bills = ShadowDialog.getLatestDialog();
        assertTrue(shownTexts(bills.getWindow().getDecorView()).contains(
                app().getString(R.string.alert_message_you_have_bills_pending_in_different_venue_pay_the_pending_bills_first)));
        ((android.support.v7.app.AlertDialog) bills).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("My Bills", () -> shown(home, R.id.list_bills) != null);
    }
}
